package app.commit;

import app.mibelio.core.BlobRecord;

/**
 * Maps Git commits to the SVN revisions they stand for.
 */
public interface HistoryIndex {

    /**
     * The SVN record of a commit, or null when the commit has none.
     */
    BlobRecord find(Revision commit);

    /**
     * Records the SVN origin of a commit.
     */
    void record(Revision commit, BlobRecord record);

    /**
     * Writes a commit with the message and records its SVN origin.
     */
    Revision insertCommit(org.eclipse.jgit.lib.CommitBuilder commit, String message, BlobRecord record);
}
