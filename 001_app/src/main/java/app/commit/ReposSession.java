package app.commit;

/**
 * Counters of one fetch: the revision being applied, the files received and the number of its
 * SVN edits.
 */
public class ReposSession {

    private long currentRevision = -1;
    private long receivedFileCount;
    private long session;

    public long getCurrentRevision() {
        return currentRevision;
    }

    public void setCurrentRevision(long revision) {
        currentRevision = revision;
        session++;
    }

    public long getReceivedFileCount() {
        return receivedFileCount;
    }

    public void fileReceived() {
        receivedFileCount++;
    }

    public long getSession() {
        return session;
    }
}
