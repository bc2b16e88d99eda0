package org.tmatesoft.translator.config;

import java.io.File;

import app.commit.SvnUrl;

/**
 * The settings of a Git repository that mirrors an SVN repository, as the sync reads them.
 */
public class GitRepositoryHandle extends RepositoryHandle {

    private static final String INSTALL = "install";

    public GitRepositoryHandle(TranslatorConfig config) {
        super(config);
    }

    /**
     * The SVN URL, or null when none is set.
     */
    public SvnUrl getSvnUrl() {
        String url = getConfig().getString(SVN, null, "url");
        return url == null ? null : SvnUrl.fromEncoded(url);
    }

    /**
     * The revision to start from, -1 when none is set.
     */
    public long getRevision() {
        return getConfig().getLong(SVN, null, "revision", -1);
    }

    /**
     * The handle the sync of this repository starts from: a repository's own handle is its root.
     */
    public GitRepositoryHandle getRoot() {
        return this;
    }

    /**
     * The SVN repository uuid given in the configuration, or null.
     */
    public String getUuid() {
        return getConfig().getString(SVN, null, "uuid");
    }

    /**
     * The Git repository the configuration belongs to.
     */
    public File getGitLocation() {
        return getConfig().getDirectory();
    }

    public boolean isCompactEnabled() {
        return getConfig().getBoolean(CORE, null, "compact", false);
    }

    public InstallSettings getInstallSettings() {
        return new InstallSettings();
    }

    /**
     * The [install] section: the revision the service was installed at, -1 while it is not.
     */
    public class InstallSettings {

        public long getRevision() {
            return getConfig().getLong(INSTALL, null, "revision", -1);
        }

        public void setRevision(long revision) {
            getConfig().setLong(INSTALL, null, "revision", revision);
        }
    }
}
