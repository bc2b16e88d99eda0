package app.mibelio.core;

import java.io.IOException;

import org.eclipse.jgit.errors.ConfigInvalidException;
import org.eclipse.jgit.lib.StoredConfig;

/**
 * The repository's .git/config, read anew from disk.
 */
public class RepoConfig {

    private final StoredConfig config;

    public RepoConfig(StoredConfig config) throws IOException {
        try {
            config.load();
        } catch (ConfigInvalidException e) {
            throw new IOException(e.getMessage(), e);
        }
        this.config = config;
    }

    public StoredConfig getConfig() {
        return config;
    }

    /**
     * The encoding of path names, which chooses how paths are mapped; "none" when unset.
     */
    public String getCommitFormat() {
        String encoding = config.getString("svn", null, "pathnameencoding");
        return encoding == null ? "none" : encoding;
    }

    public boolean permitsUpdate(String section, String subsection, String name, boolean defaultValue) {
        return config.getBoolean(section, subsection, name, defaultValue);
    }
}
