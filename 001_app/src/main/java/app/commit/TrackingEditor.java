/*
 * Edit node that wraps the directory open sent to a DeltaEditor with the owning CommitOperation's
 * dirListener callbacks, one before and one after the normal open.
 */
package app.commit;

import app.mibelio.core.EditNode;
import app.svn.commit.DeltaEditor;

class TrackingEditor extends EditNode {

    final CommitOperation owner;

    TrackingEditor(CommitOperation owner, String  path, long revision, char kind, boolean deletedEnclosing) {
        super(path, revision, kind, deletedEnclosing);
        this.owner = owner;
    }

    @Override
    public void sendOpen(DeltaEditor editor, long revision) {
        owner.dirListener.beforeOpen(editor, getPath());
        super.sendOpen(editor, revision);
        owner.dirListener.afterOpen(editor, getPath());
    }
}
