package app.mibelio.core;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.internal.util.SVNPathUtil;
import org.tmatesoft.svn.core.io.SVNRepository;

import app.commit.RefName;
import app.commit.SvnUrl;
import app.mibelio.core.options.SvnOptions;
import app.mibelio.errors.AppException;
import app.svn.git.bridge.core.log.LogStream;


/**
 * An SVN remote of a repository, opened through the repository's session cache.
 */
public class BranchRef {

    private final BranchInfo info;
    private final ObjectCache cache;
    private final MibeLioRepository repo;
    private CommitHook commitHook;

    public BranchRef(BranchInfo info, MibeLioRepository repo, ObjectCache cache) {
        this.info = info;
        this.repo = repo;
        this.cache = cache;
    }

    public BranchInfo getInfo() {
        return info;
    }

    public BranchInfo getRemote() {
        return info;
    }

    public SvnUrl getLocation() {
        return info.getSvnUrl();
    }

    public SvnUrl getBranchUrl() {
        return info.getSvnUrl();
    }

    public SvnUrl getRootUrl() {
        return info.getRootUrl();
    }

    /**
     * The name the fetch state keeps this remote's revisions under.
     */
    public String getKey() {
        return info.getName();
    }

    public SVNRepository getRepository() {
        return cache.openRepository(getLocation(), true);
    }

    public SVNRepository openRepository(String path, boolean shared) {
        return cache.openRepository(getLocation().appendPath(path, false), shared);
    }

    public long getHeadRevision() {
        return getRepository().getLatestRevision();
    }

    /**
     * The revision fetched up to, -1 before the first fetch.
     */
    public long getLastRevision() {
        return repo.getSvnMeta().getRevisionFor(getKey(), "lastRevision");
    }

    public void setFetchedRevision(long revision) {
        FetchState state = repo.getSvnMeta();
        state.setRevisionFor(getKey(), "lastRevision", revision);
        state.save();
    }

    /**
     * For a location that the repository mirrors exactly: the revision it is fetched to.
     */
    public void setTopRevision(long revision) {
        FetchState state = repo.getSvnMeta();
        state.setRevisionFor(getKey(), "lastRevision", revision);
        state.setRevisionFor(getKey(), "topRevision", revision);
        state.save();
    }

    /**
     * The first revision of the URL's history.
     */
    public long getBaseRevision() {
        long[] first = {-1};
        getRepository().log(new String[] {""}, 0, -1, false, false, 1, entry -> first[0] = entry.getRevision());
        return first[0];
    }

    /**
     * Records the UUID of the SVN repository on the first fetch and refuses another repository
     * afterwards.
     */
    public void prepareRange() {
        FetchState state = repo.getSvnMeta();
        String uuid = getUuid();
        String known = state.getUuid(getKey());
        if (known == null && uuid != null) {
            state.setUuid(getKey(), uuid);
            state.save();
        } else if (known != null && !known.equals(uuid)) {
            throw new AppException("The SVN repository at " + getLocation() + " has UUID " + uuid
                    + ", but " + known + " was fetched");
        }
    }

    /**
     * The path of this remote's layout inside its URL, as configured: segments up to index.
     */
    public String nameAt(int index) {
        String path = info.getPath() == null ? "" : info.getPath();
        return String.join("/", PathUtil.segments(path).subList(0, index));
    }

    public int getIndex() {
        return PathUtil.countSegments(info.getPath() == null ? "" : info.getPath());
    }

    /**
     * Records the UUID of the SVN repository the remote's URL now answers with.
     */
    public void setCommitMessage(String uuid) {
        FetchState state = repo.getSvnMeta();
        state.setUuid(getKey(), uuid);
        state.save();
    }

    /**
     * Forgets the recorded UUID, so the next fetch records it again.
     */
    public void clearCommitMessage() {
        setCommitMessage(null);
    }

    /**
     * Closes the sessions opened so far, so the next request goes to the remote's current URL.
     */
    public void reset() {
        cache.clear();
    }

    /**
     * The path of the URL inside its repository, as the log gives it: "" or "/path".
     */
    public String getPrefix() {
        return getRefMapping();
    }

    public LogStream openLog(long start, long end, long baseRevision, long head, SvnOptions options, boolean initial) {
        return new LogStream(getRepository(), getLocation(), getRefMapping(), start, end);
    }

    /**
     * The commits fetched for a branch ref.
     */
    public CommitLookup getLookup(RefName ref) {
        return repo.getLookup(ref);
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

    /**
     * A session at url, shared with others when shared is set.
     */
    public SVNRepository openSession(SvnUrl url, boolean shared) {
        return cache.openRepository(url, shared);
    }

    /**
     * Whether url names an existing node at the revision (-1 for the latest).
     */
    public boolean checkPath(SvnUrl url, long revision, boolean shared) {
        return cache.openRepository(url, shared).checkPath("", revision) != SVNNodeKind.NONE;
    }

    /**
     * The hook every commit to this remote sends, or null.
     */
    public CommitHook getCommitHook() {
        return commitHook;
    }

    public void setCommitHook(CommitHook commitHook) {
        this.commitHook = commitHook;
    }

    /**
     * The config section of this remote.
     */
    public GitConfig getConfig() {
        return new GitConfig(repo.getRepoConfig().getConfig(), SvnRemoteKey.SECTION, getKey());
    }

    /**
     * The stored translation settings commits to this remote are compared with.
     */
    public FetchState getEditorSettings() {
        return repo.getSvnMeta();
    }
}
