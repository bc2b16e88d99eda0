package app.commit;

/**
 * Receives the progress of an operation, what it receives path by path, and is asked whether to
 * stop. Every member does nothing unless an implementation says otherwise.
 */
public interface Monitor {

    /**
     * Takes no notice of progress.
     */
    Monitor NONE = new Monitor() {
    };

    default void onRangeOffset(long current, long total) {
    }

    /**
     * One path of an SVN edit: whether it is in an open branch node, what happens to it, and the
     * number of the edit.
     */
    default void onEntry(long revision, String path, boolean inNode, LogMessage message, long session) {
    }

    default void onFinish() {
    }

    /**
     * Throws CancelException to stop the operation.
     */
    default void checkCancelled() {
    }

    default void reportProgress(long current, long total) {
        onRangeOffset(current, total);
    }

    default void record(long revision, String path, boolean inNode, LogMessage message, long session) {
        onEntry(revision, path, inNode, message, session);
    }

    default void check() {
        checkCancelled();
    }
}
