package org.tmatesoft.translator.commit;

import app.commit.Revision;

/**
 * The commits a Git ref goes between; null where the ref does not exist.
 */
public class ObjectChange {

    private final Revision oldId;
    private final Revision newId;
    private final ChangeAction action;

    public ObjectChange(Revision oldId, Revision newId, ChangeAction action) {
        this.oldId = oldId;
        this.newId = newId;
        this.action = action;
    }

    public Revision getOldId() {
        return oldId;
    }

    public Revision getNewId() {
        return newId;
    }

    public ChangeAction getAction() {
        return action;
    }
}
