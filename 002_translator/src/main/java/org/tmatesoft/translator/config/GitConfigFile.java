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
 * A Git repository's configuration. The one object serves the views its callers ask for: file() its
 * file, remotes() its SVN remotes and values() its raw values.
 */
public class GitConfigFile {

    private static final String REMOTE_SECTION = "svn-remote";

    private final FileBasedConfig config;

    public GitConfigFile(FileBasedConfig config) {
        this.config = config;
    }

    /**
     * Reads the file.
     */
    public void load() {
        try {
            config.load();
        } catch (IOException | ConfigInvalidException e) {
            throw AppException.wrap(e);
        }
    }

    public GitConfigFile file() {
        return this;
    }

    public File getFile() {
        return config.getFile();
    }

    public GitConfigFile remotes() {
        return this;
    }

    /**
     * One entry for each [svn-remote "name"] section.
     */
    public Collection<SvnRemote> getSvnRemotes() {
        List<SvnRemote> remotes = new ArrayList<SvnRemote>();
        for (String name : config.getSubsections(REMOTE_SECTION)) {
            remotes.add(new SvnRemote(name, config.getString(REMOTE_SECTION, name, "url")));
        }
        return remotes;
    }

    public GitConfigFile values() {
        return this;
    }

    public String getString(String section, String subsection, String name) {
        return config.getString(section, subsection, name);
    }
}
