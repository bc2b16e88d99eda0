package app.svn.commit;

/**
 * One changed path of an SVN revision: its kind of change, the revision and its copy source.
 */
public interface ChangeRecord {

    long getRevision();

    /**
     * One of the SVNLogEntryPath type codes.
     */
    char getKind();

    boolean isModified();

    boolean isReplaced();

    boolean isDeleted();

    boolean hasCopyFrom();

    boolean hasActiveCopy();

    String getCopyPath();

    long getCopyRevision();
}
