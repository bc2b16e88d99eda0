/*
 * Holds a branch revision, a ref filter and a source URL in final fields. The second constructor
 * derives the branch revision from a location URL with BranchRevision.of.
 */
package app.commit;

import app.mibelio.core.RefFilter;

public class RepoTarget {

    private final BranchRevision repository;

    private final RefFilter target;

    private final SvnUrl source;

    public RepoTarget(BranchRevision repository, RefFilter target, SvnUrl source) {
        this.repository = repository;
        this.target = target;
        this.source = source;
    }

    public RepoTarget(SvnUrl location, RefFilter target, SvnUrl source) {
        this.repository = BranchRevision.of(location);
        this.target = target;
        this.source = source;

    }

    public BranchRevision getRepository() {
        return repository;
    }

    public RefFilter getTarget() {
        return target;
    }

    public SvnUrl getSource() {
        return source;
    }
}
