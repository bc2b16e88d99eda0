package app.mibelio.core.editor;

import java.util.ArrayList;
import java.util.List;

import app.mibelio.core.EditNode;
import app.mibelio.core.PathUtil;
import app.svn.commit.DeltaEditor;

/**
 * Deletes extra paths in the directories the commit opens: when a directory whose child is one of
 * the nodes is opened (or the root), the node's deletion is sent into it.
 */
public class DeletionEditor extends ForwardingEditor {

    private final List<EditNode> nodes = new ArrayList<EditNode>();

    public DeletionEditor(DeltaEditor editor) {
        super(editor);
    }

    public void addNode(EditNode node) {
        nodes.add(node);
    }

    public void openRoot(long revision) {
        super.openRoot(revision);
        deleteChildren("");
    }

    public void openDir(String path, long revision) {
        super.openDir(path, revision);
        deleteChildren(path);
    }

    private void deleteChildren(String directory) {
        for (EditNode node : nodes) {
            if (node.isUnvisited() && PathUtil.parent(node.getPath()).equals(directory)) {
                node.setFile(false);
                node.sendOpen(this.next, node.getRevision());
            }
        }
    }
}
