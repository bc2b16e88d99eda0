package app.mibelio.core;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.internal.util.SVNPathUtil;
import org.tmatesoft.svn.core.io.SVNRepository;

import app.commit.SvnUrl;

/**
 * An SVN remote of a repository, opened through the repository's session cache.
 */
public class BranchRef {

    private final BranchInfo info;
    private final ObjectCache cache;

    public BranchRef(BranchInfo info, MibeLioRepository repo, ObjectCache cache) {
        this.info = info;
        this.cache = cache;
    }

    public SvnUrl getRepoUrl() {
        return info.getSvnUrl();
    }

    /**
     * Whether the remote's URL answers and names an existing path.
     */
    public boolean isReachable() {
        try {
            return cache.openRepository(getRepoUrl(), true).checkPath("", -1) != SVNNodeKind.NONE;
        } catch (SVNException e) {
            return false;
        }
    }

    /**
     * The UUID of the SVN repository, or null when it cannot be read.
     */
    public String getUuid() {
        try {
            return cache.openRepository(getRepoUrl(), true).getRepositoryUUID(true);
        } catch (SVNException e) {
            AppLogger.get().warn("Cannot read the UUID of " + getRepoUrl(), e);
            return null;
        }
    }

    /**
     * The path of the remote's URL inside its SVN repository, such as "/project"; "" at the root.
     */
    public String getRefMapping() {
        SVNRepository session = cache.openRepository(getRepoUrl(), true);
        String root = session.getRepositoryRoot(true).toDecodedString();
        String path = SVNPathUtil.getRelativePath(root, getRepoUrl().toDecodedString());
        return path.isEmpty() ? "" : "/" + path;
    }
}
