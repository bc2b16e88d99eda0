package app.commit;

/**
 * A range of SVN revisions with each end included or excluded, and the most entries a query over
 * it returns.
 */
public class RevisionRange {

    private final long lower;
    private final long upper;
    private final long limit;

    public RevisionRange(long lower, PathMode lowerMode, long upper, PathMode upperMode, long limit) {
        this.lower = lowerMode == PathMode.INCLUDING ? lower : lower + 1;
        this.upper = upperMode == PathMode.INCLUDING ? upper : upper - 1;
        this.limit = limit;
    }

    /**
     * The lowest revision in the range.
     */
    public long lower() {
        return lower;
    }

    /**
     * The highest revision in the range.
     */
    public long upper() {
        return upper;
    }

    public long getLimit() {
        return limit;
    }

    public boolean contains(long revision) {
        return lower <= revision && revision <= upper;
    }

    public boolean overlaps(RevisionRange other) {
        return lower <= other.upper && other.lower <= upper && lower <= upper && other.lower <= other.upper;
    }

    @Override
    public String toString() {
        return "[" + lower + ", " + upper + "]";
    }
}
