package app.svn.git.bridge.core.editor;

import app.mibelio.core.editor.ForwardingEditor;
import app.mibelio.core.EditNode;
import app.svn.commit.DeltaEditor;

import java.util.LinkedHashSet;
import java.util.Set;

import org.tmatesoft.svn.core.SVNCommitInfo;

/**
 * Adds what an update does not send by itself: the opening of a branch directory as a copy before
 * a switch fills it, and the deletion of branch nodes known to be deleted, sent before the edit
 * ends unless the update sent them.
 */
public class ReportingEditor extends ForwardingEditor {

    private final Set<EditNode> deleted = new LinkedHashSet<EditNode>();
    private long revision = -1;

    public ReportingEditor(DeltaEditor delegate) {
        super(delegate);
    }

    public void openCopied(String path, boolean file, boolean replace, String copyPath, long copyRevision) {
        if (file) {
            next.addFile(path, copyPath, copyRevision);
        } else {
            next.addDir(path, copyPath, copyRevision);
        }
    }

    public void addDeleted(EditNode node) {
        deleted.add(node);
    }

    @Override
    public void targetRevision(long revision) {
        this.revision = revision;
        super.targetRevision(revision);
    }

    @Override
    public void deleteEntry(String path, long revision) {
        deleted.removeIf(node -> node.getPath().equals(path));
        super.deleteEntry(path, revision);
    }

    @Override
    public SVNCommitInfo closeEdit() {
        for (EditNode node : deleted) {
            next.deleteEntry(node.getPath(), revision);
        }
        deleted.clear();
        return super.closeEdit();
    }
}
