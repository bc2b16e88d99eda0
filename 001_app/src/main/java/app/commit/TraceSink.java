package app.commit;

/**
 * Told about copies from inside a layout to a path outside it.
 */
public interface TraceSink {

    void onCopy(String path, long revision, String copyPath, long copyRevision);
}
