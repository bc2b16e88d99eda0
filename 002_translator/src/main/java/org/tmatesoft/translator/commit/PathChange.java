package org.tmatesoft.translator.commit;

import app.commit.RefName;
import org.tmatesoft.translator.sync.change.ChangeInfo;
import org.tmatesoft.translator.sync.change.ChangeType;

/**
 * One Git ref change to send to SVN.
 */
public class PathChange {

    private final RefName entry;
    private final ChangeInfo info;
    private final ObjectChange objectChange;
    private final TreeState treeState;

    public PathChange(RefName entry, ChangeInfo info, ObjectChange objectChange, TreeState treeState) {
        this.entry = entry;
        this.info = info;
        this.objectChange = objectChange;
        this.treeState = treeState;
    }

    public RefName getEntry() {
        return entry;
    }

    public ChangeInfo getInfo() {
        return info;
    }

    public ObjectChange getObjectChange() {
        return objectChange;
    }

    public TreeState getTreeState() {
        return treeState;
    }

    /**
     * A change merges with one that moves the same ref on from where it left it; nothing merges
     * with a deletion.
     */
    public boolean canMergeWith(PathChange next) {
        return entry.equals(next.entry) && info.getType() != ChangeType.DELETION
                && next.info.getType() != ChangeType.DELETION && objectChange.getNewId() != null
                && objectChange.getNewId().equals(next.objectChange.getOldId());
    }

    /**
     * This change's type and old state with the next one's new state.
     */
    public PathChange mergeWith(PathChange next) {
        return new PathChange(entry, info,
                new ObjectChange(objectChange.getOldId(), next.objectChange.getNewId(), objectChange.getAction()),
                new TreeState(treeState.getOldTreeId(), next.treeState.getNewTreeId()));
    }
}
