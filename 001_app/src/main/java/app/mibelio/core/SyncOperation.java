/*
 * Collects the fields of a submodule entry through setters and turns them into a SubmoduleEntry
 * with build. The from method copies every field of an existing entry, so a caller can change a
 * few of them and build again; create starts from the defaults below. The URL can be set directly
 * or taken from a client factory, and whichever of the two calls comes last wins.
 */
package app.mibelio.core;

import app.commit.Ancestor;
import app.commit.TransportType;

/**
 * Builds a submodule entry, new or from an existing one.
 */
public class SyncOperation {

    private String name;
    private String path;
    private String url;
    /**
     * These defaults stay when create is used and the setters are not called: revision -1, the SVN
     * transport, the default layout and a factory made with null.
     */
    private long revision = -1;
    private TransportType branch = TransportType.SVN;
    private RefFilter refFilter = RefFilter.DEFAULT;
    private Ancestor gitBranch;
    private SvnClientFactory clientFactory = new SvnClientFactory(null);
    private boolean ignored;

    public static SyncOperation create() {
        return new SyncOperation();
    }

    public static SyncOperation from(SubmoduleEntry entry) {
        SyncOperation op = new SyncOperation();
        op.name = entry.getName();
        op.path = entry.getPath();
        op.url = entry.getUrl();
        op.revision = entry.getRevision();
        op.branch = entry.getBranch();
        op.refFilter = entry.getRefFilter();
        op.gitBranch = entry.getSubdirectory();
        op.clientFactory = entry.getClientFactory();
        op.ignored = entry.isIgnored();
        return op;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setRevision(long revision) {
        this.revision = revision;
    }

    public void setBranch(TransportType branch) {
        this.branch = branch;
    }

    public void setRefFilter(RefFilter refFilter) {
        this.refFilter = refFilter;
    }

    public void setGitBranch(Ancestor gitBranch) {
        this.gitBranch = gitBranch;
    }

    /**
     * A factory that knows the submodule's URL also gives the URL the entry keeps.
     */
    public void setClientFactory(SvnClientFactory clientFactory) {
        this.clientFactory = clientFactory;
        // Calling setUrl after this replaces the factory's URL, while a non-null format() replaces
        // a URL that was set earlier.
        if (clientFactory.format() != null) {
            this.url = clientFactory.format();
        }
    }

    public SubmoduleEntry build() {
        // Name, path and URL have no defaults, so build can only pass this check once from or the
        // setters have given each of them a value.
        AppLogger.check(name != null && path != null && url != null, "A submodule needs a name, a path and a URL");
        // An explicit git branch wins, so an entry copied by from keeps its subdirectory; without
        // one, the layout's default binding is used.
        Ancestor binding = gitBranch != null ? gitBranch : refFilter.getDefault();
        return new SubmoduleEntry(name, path, url, revision, branch, refFilter, binding, clientFactory, ignored);
    }
}
