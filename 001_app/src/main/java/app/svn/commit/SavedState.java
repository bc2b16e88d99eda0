package app.svn.commit;

import java.util.Collection;

/**
 * The parent settings of a commit editor, kept across one merge.
 */
public final class SavedState {

    final Collection preloadedCommits;
    final long lastRevision;

    SavedState(Collection preloadedCommits, long lastRevision) {
        this.preloadedCommits = preloadedCommits;
        this.lastRevision = lastRevision;
    }
}
