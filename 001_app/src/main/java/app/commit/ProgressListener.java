package app.commit;

/**
 * Told the revision range of each fetch step.
 */
public interface ProgressListener {

    /**
     * @param base the first revision of the branch's history
     */
    void reportRange(long base, long from, long to);
}
