/*
 * Keeps one repository's settings in a single TranslatorConfig that the handle holds for its
 * lifetime. Setters change that config in memory, save writes it to its file, release reloads the
 * file to drop unsaved changes and reset empties it. Core settings go to the [core] section; SVN
 * settings go, through the inner SvnSettings view, to the [svn] section. Group settings go to
 * GroupConfig objects that write into the same config, so one save writes what every view and
 * group object of a handle changed.
 */
package org.tmatesoft.translator.config;

import java.io.File;
import java.io.IOException;
import java.util.List;

import app.commit.SvnUrl;
import app.mibelio.errors.AppException;

/**
 * The settings of one repository, read from and written to its translator configuration.
 */
public class RepositoryHandle {

    /**
     * Section names shared with GitRepositoryHandle, which reads back what these setters write.
     */
    static final String CORE = "core";
    static final String SVN = "svn";

    private final TranslatorConfig config;

    public RepositoryHandle(TranslatorConfig config) {
        this.config = config;
    }

    public TranslatorConfig getConfig() {
        return config;
    }

    /**
     * The groups named in [svn] groups.
     */
    public List listGroups() {
        // JGit gives back an empty array when the key is missing, so a configuration with no
        // groups gives an empty list; the returned list cannot be changed.
        return List.of(config.getStringList(SVN, null, "groups"));
    }

    public GroupConfig getGroup(String groupName) {
        // A group's settings live in the auth section under the group's own name, so group "dev"
        // is written to [auth "dev"].
        return new GroupConfig(config, GroupDefaults.DEFAULT_SOURCE, groupName, null);
    }

    public GroupConfig getGroupSettings(String groupName) {
        return getGroup(groupName);
    }

    public SvnSettings getSvnSettings() {
        return new SvnSettings();
    }

    /**
     * Forgets every setting; the file changes only on save.
     */
    public void reset() {
        config.clear();
    }

    public void save() {
        try {
            config.save();
        } catch (IOException e) {
            // The IOException becomes the unchecked AppException, so callers need no throws
            // clause; TranslatorConfig.save first creates the file's missing parent directories.
            throw AppException.wrap(e);
        }
    }

    /**
     * Drops what was set and not saved.
     */
    public void release() {
        config.reload();
    }

    /**
     * The configuration's text as it stands.
     */
    public String getSnapshot() {
        return config.toText();
    }

    public void setResetConfigBackend(boolean value) {
        config.setBoolean(CORE, null, "resetConfigBackend", value);
    }

    /**
     * A directory under the configuration's directory is kept relative: with /repo as that
     * directory, /repo/logs is stored as logs.
     */
    public void setLogsDir(File dir) {
        config.setFile(CORE, null, "logsDir", dir);
    }

    public void setErrorFile(File file) {
        config.setFile(CORE, null, "errorFile", file);
    }

    public void setAuthorsFile(File file) {
        config.setFile(CORE, null, "authorsFile", file);
    }

    public void setEncoding(String encoding) {
        config.setString(CORE, null, "encoding", encoding);
    }

    public void setPrefix(String prefix) {
        config.setString(CORE, null, "prefix", prefix);
    }

    /**
     * The [svn] section: where the SVN repository is and how its paths map to Git refs.
     */
    public class SvnSettings {

        public void setLocation(SvnUrl url) {
            if (url == null) {
                // Removing the key makes GitRepositoryHandle.getSvnUrl give null again.
                config.unset(SVN, null, "url");
            } else {
                config.setString(SVN, null, "url", url.toString());
            }
        }

        public void setRevision(long revision) {
            config.setLong(SVN, null, "revision", revision);
        }

        public void setTrunkMapping(String mapping) {
            config.setString(SVN, null, "trunk", mapping);
        }

        public void setBranchesMapping(String mapping) {
            config.setString(SVN, null, "branches", mapping);
        }

        public void setTagsMapping(String mapping) {
            config.setString(SVN, null, "tags", mapping);
        }

        public void setShelvesMapping(String mapping) {
            config.setString(SVN, null, "shelves", mapping);
        }

        public void setFetchInterval(int seconds) {
            config.setInt(SVN, null, "fetchInterval", seconds);
        }

        public void setRetryInterval(int seconds) {
            config.setInt(SVN, null, "retryInterval", seconds);
        }

        public void setConnectTimeout(int seconds) {
            config.setInt(SVN, null, "connectTimeout", seconds);
        }

        public void setTranslateMergeInfo(boolean value) {
            config.setBoolean(SVN, null, "translateMergeInfo", value);
        }

        public void setTranslateIgnores(boolean value) {
            config.setBoolean(SVN, null, "translateIgnores", value);
        }

        public void setGroups(List<String> groups) {
            config.setStringList(SVN, null, "groups", groups);
        }
    }
}
