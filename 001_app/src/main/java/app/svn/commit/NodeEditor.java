package app.svn.commit;

import app.commit.RefUpdater;
import app.commit.Revision;
import app.mibelio.core.ConversionListener;

import java.util.Collection;

/**
 * The commit side of a fetch: turns each closed branch node into a commit and its refs.
 */
public interface NodeEditor extends DeltaEditor {

    /**
     * Commits the open node.
     */
    void mergeContents();

    /**
     * The commit made for the last node, or null.
     */
    Revision getResult();

    SavedState saveState();

    void restoreState(SavedState state);

    /**
     * The next commit also gets the callback's base commit as a parent.
     */
    void setMergeCallback(MergeCallback callback);

    void setDeltaHandler(RefUpdater updater);

    void setChangeFilter(ChangeFilter filter);

    void setContentCallback(ContentCallback callback);

    void setRecordObserver(RecordObserver observer);

    void setListener(ConversionListener listener);

    /**
     * The log entry of the revision being edited.
     */
    void setEntry(ChangeInfo entry);

    /**
     * Whether the edit is the first step of a fetch, which sends every node whole.
     */
    void setFirst(boolean first);

    void setLastRevision(long revision);

    void setPreloadedCommits(Collection commits);
}
