package org.tmatesoft.translator.commit;

import app.commit.Revision;

/**
 * The commits whose trees a change sends to SVN: the old one (null for none) and the new one.
 * ROOT is the state of a change that sends no tree of its own, a branch made by a plain copy.
 */
public class TreeState {

    public static final TreeState ROOT = new TreeState(null, Revision.zero());

    private final Revision oldTreeId;
    private final Revision newTreeId;

    public TreeState(Revision oldTreeId, Revision newTreeId) {
        this.oldTreeId = oldTreeId;
        this.newTreeId = newTreeId;
    }

    public Revision getOldTreeId() {
        return oldTreeId;
    }

    public Revision getNewTreeId() {
        return newTreeId;
    }
}
