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
}
