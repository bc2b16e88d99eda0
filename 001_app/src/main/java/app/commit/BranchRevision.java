/*
 * Pairs an SvnUrl with a revision number, where -1 means no pinned revision. of(branch) builds
 * that unpinned form, and toString then prints just the URL instead of url@revision.
 */
package app.commit;

public class BranchRevision {

    public static BranchRevision of(SvnUrl branch) {
        return new BranchRevision(branch, -1);
    }

    public static BranchRevision of(SvnUrl branch, long revision) {
        return new BranchRevision(branch, revision);
    }

    private final SvnUrl branch;
    private final long revision;

    private BranchRevision(SvnUrl branch, long revision) {
        this.branch = branch;
        this.revision = revision;
    }

    public BranchRevision parent() {
        final SvnUrl parent = branch.getParent();
        // The parent keeps the same revision, and null comes back once the URL has no parent, so
        // callers walking upward must stop on null.
        return parent != null ? new BranchRevision(parent, revision) : null;
    }

    public SvnUrl getBranch() {
        return branch;
    }

    public long getRevision() {
        return revision;
    }

    @Override
    public String toString() {
        if (revision == -1) {
            return this.branch.toString();
        } else {
            return branch + "@" + revision;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BranchRevision that = (BranchRevision) o;

        if (revision != that.revision) return false;
        if (!branch.equals(that.branch)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = branch.hashCode();
        // Folds the 64-bit revision into 32 bits by XOR of its high and low halves, matching
        // equals, which compares both fields.
        result = 31 * result + (int) (revision ^ (revision >>> 32));
        return result;
    }
}
