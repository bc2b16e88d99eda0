package org.tmatesoft.translator.config;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.jgit.errors.ConfigInvalidException;
import org.eclipse.jgit.storage.file.FileBasedConfig;

import app.mibelio.errors.AppException;

/**
 * A Git repository's configuration. The one object serves the views its callers ask for: j() its
 * file, h() its SVN remotes and p() its raw values.
 */
public class ao {

    private static final String REMOTE_SECTION = "svn-remote";

    private final FileBasedConfig config;

    public ao(FileBasedConfig config) {
        this.config = config;
    }

    /**
     * Reads the file.
     */
    public void y() {
        try {
            config.load();
        } catch (IOException | ConfigInvalidException e) {
            throw AppException.wrap(e);
        }
    }

    public ao j() {
        return this;
    }

    public File g() {
        return config.getFile();
    }

    public ao h() {
        return this;
    }

    /**
     * One entry for each [svn-remote "name"] section.
     */
    public Collection<at> b() {
        List<at> remotes = new ArrayList<at>();
        for (String name : config.getSubsections(REMOTE_SECTION)) {
            remotes.add(new at(name, config.getString(REMOTE_SECTION, name, "url")));
        }
        return remotes;
    }

    public ao p() {
        return this;
    }

    public String a(String section, String subsection, String name) {
        return config.getString(section, subsection, name);
    }
}
