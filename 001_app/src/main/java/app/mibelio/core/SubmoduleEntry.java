package app.mibelio.core;

import app.commit.Ancestor;
import app.commit.TransportType;

/**
 * One entry of the submodules file: the submodule's name and path in the work tree, the URL it
 * is fetched from, the revision it is pinned to (-1 for the latest), the remote and layout of its
 * repository and the binding of the branch it follows.
 */
public class SubmoduleEntry {

    private final String name;
    private final String path;
    private final String url;
    private final long revision;
    private final TransportType branch;
    private final RefFilter refFilter;
    private final Ancestor gitBranch;
    private final SvnClientFactory clientFactory;
    private final boolean ignored;

    SubmoduleEntry(String name, String path, String url, long revision, TransportType branch, RefFilter refFilter,
                   Ancestor gitBranch, SvnClientFactory clientFactory, boolean ignored) {
        this.name = name;
        this.path = path;
        this.url = url;
        this.revision = revision;
        this.branch = branch;
        this.refFilter = refFilter;
        this.gitBranch = gitBranch;
        this.clientFactory = clientFactory;
        this.ignored = ignored;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    /**
     * The URL as the file keeps it: absolute, or relative to the parent's URL.
     */
    public String getUrl() {
        return url;
    }

    public long getRevision() {
        return revision;
    }

    public TransportType getBranch() {
        return branch;
    }

    public RefFilter getRefFilter() {
        return refFilter;
    }

    /**
     * The binding of the followed branch; its path is relative to the URL.
     */
    public Ancestor getSubdirectory() {
        return gitBranch;
    }

    public String getTargetRef() {
        return gitBranch.getRef().getName();
    }

    public SvnClientFactory getClientFactory() {
        return clientFactory;
    }

    public boolean isIgnored() {
        return ignored;
    }

    @Override
    public String toString() {
        return name + " at " + path + ": " + url + "@" + revision + " " + gitBranch;
    }
}
