package app.mibelio.core.editor;

import java.util.ArrayList;
import java.util.List;

import app.mibelio.core.EditNode;
import app.svn.commit.DeltaEditor;

/**
 * Sends the nodes given, in order, right after the root is opened, such as the directories of the
 * commit's path that do not exist yet, and closes those it opened before the edit closes.
 */
public class SubmoduleStatusRecord extends ForwardingEditor {

    private final String path;
    private final List<EditNode> nodes = new ArrayList<EditNode>();
    private int opened;

    public SubmoduleStatusRecord(DeltaEditor editor, String path) {
        super(editor);
        this.path = path;
    }

    public void addNode(EditNode node) {
        nodes.add(node);
    }

    public void openRoot(long revision) {
        super.openRoot(revision);
        for (EditNode node : nodes) {
            node.setFile(false);
            node.sendOpen(next, revision);
            if (!node.isDeleted()) {
                opened++;
            }
        }
    }

    public org.tmatesoft.svn.core.SVNCommitInfo closeEdit() {
        for (; opened > 0; opened--) {
            super.closeDir();
        }
        return super.closeEdit();
    }
}
