package app.mibelio.core;

import app.commit.SvnUrl;
import app.commit.TransportType;

/**
 * One SVN remote: its name, where its URL comes from, its layout, and the path and create flag it
 * was added with.
 */
public class BranchInfo {

    private final TransportType transport;
    private final SvnUrlProvider url;
    private final RefFilter refFilter;
    private final String path;
    private final boolean allowCreate;

    public BranchInfo(TransportType transport, SvnUrlProvider url, RefFilter refFilter, String path, boolean allowCreate) {
        this.transport = transport;
        this.url = url;
        this.refFilter = refFilter;
        this.path = path;
        this.allowCreate = allowCreate;
    }

    public String getName() {
        return transport.toString();
    }

    public TransportType getLocation() {
        return transport;
    }

    public RefFilter getFilter() {
        return refFilter;
    }

    public RefFilter getLayout() {
        return refFilter;
    }

    public SvnUrl getRootUrl() {
        return url.getRoot();
    }

    public SvnUrl getSvnUrl() {
        return url.getRoot();
    }

    public RefFilter getRefFilter() {
        return refFilter;
    }

    /**
     * The layout, which finds the binding of a path.
     */
    public RefFilter getIndex() {
        return refFilter;
    }

    /**
     * The same remote at another URL, keeping the source it was taken from.
     */
    public BranchInfo withUrl(SvnUrl newUrl, SvnUrl source) {
        return new BranchInfo(transport, new FixedSvnUrlProvider(newUrl, source), refFilter, path, allowCreate);
    }

    /**
     * The remote a repository with an SVN root keeps in its metadata, in the section of that name:
     * its URL and the one branch it is detached on.
     */
    public BranchInfo(MibeLioRepository repo, TransportType transport, FetchState meta, String section) {
        this(transport, new FixedSvnUrlProvider(SvnUrl.fromEncoded(meta.getString(section, transport.toString(), "url")), null),
                new RefFilter(java.util.Collections.singletonList(meta.getDetachedBranch(transport))), null, false);
    }

    SvnUrlProvider getUrlProvider() {
        return url;
    }

    String getPath() {
        return path;
    }

    boolean isAllowCreate() {
        return allowCreate;
    }
}
