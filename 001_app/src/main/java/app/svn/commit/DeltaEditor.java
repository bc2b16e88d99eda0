package app.svn.commit;

/**
 * Receives the changes of an SVN edit, path by path.
 */
public interface DeltaEditor {

    void deleteEntry(String path, long revision);

    void addDir(String path, String copyFromPath, long copyFromRevision);

    void openDir(String path, long revision);

    void closeDir();

    void addFile(String path, String copyFromPath, long copyFromRevision);

    void openFile(String path, long revision);

    void closeFile(String path, String textChecksum);
}
