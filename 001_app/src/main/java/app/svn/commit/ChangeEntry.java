package app.svn.commit;

import app.svn.git.bridge.core.editor.BasicEditor;

/**
 * One revision of a glued batch in a composite editor: its own tree builder and commit editor,
 * made from the composite's settings.
 */
class ChangeEntry {

    private final ChangeInfo change;
    private final EditorHandler editor;
    private final CommitEditor nodeEditor;
    private boolean active = true;

    ChangeEntry(CompositeEditor owner, ChangeInfo change) {
        this.change = change;
        this.editor = new BasicEditor(owner.repo, owner.branch, owner.fetchProperties, owner.fetchContents,
                owner.fetchDeletions, owner.fetchFullHistory, owner.entryStack.getOptions());
        if (owner.notifier != null) {
            editor.setNotifier(owner.notifier);
        }
        this.nodeEditor = new CommitEditor(editor, owner.repo, owner.branch, owner.compatibleParentSearching,
                owner.branchKey, owner.followCopies, owner.session);
        nodeEditor.setEntry(change);
    }

    boolean isInactive() {
        return !active;
    }

    void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Enters, without changing anything, a path that a later revision owns.
     */
    void flushInactive() {
        editor.flushEntries();
    }

    /**
     * Leaves what flushInactive entered.
     */
    void finishInactive() {
        editor.closeEntries();
    }

    EditorHandler getEditor() {
        return editor;
    }

    NodeEditor getNodeEditor() {
        return nodeEditor;
    }

    long getRevision() {
        return change.getRevision();
    }

    ChangeInfo getChange() {
        return change;
    }
}
