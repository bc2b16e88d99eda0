package org.tmatesoft.translator.config;

import app.commit.SvnUrl;

/**
 * The settings of a Git repository that mirrors an SVN repository, as the sync reads them.
 */
public class GitRepositoryHandle extends RepositoryHandle {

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
}
