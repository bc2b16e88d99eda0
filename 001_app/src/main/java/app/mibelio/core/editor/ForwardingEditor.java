package app.mibelio.core.editor;

import java.io.OutputStream;

import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;

import app.commit.Ancestor;
import app.svn.commit.DeltaEditor;

/**
 * Hands every call on to the next editor of a commit chain; subclasses change the calls they
 * care about.
 */
public class ForwardingEditor implements DeltaEditor {

    protected final DeltaEditor next;

    public ForwardingEditor(DeltaEditor next) {
        this.next = next;
    }

    public void targetRevision(long revision) {
        next.targetRevision(revision);
    }

    public void openRoot(long revision) {
        next.openRoot(revision);
    }

    public void deleteEntry(String path, long revision) {
        next.deleteEntry(path, revision);
    }

    public void absentDir(String path) {
        next.absentDir(path);
    }

    public void absentFile(String path) {
        next.absentFile(path);
    }

    public void addDir(String path, String copyFromPath, long copyFromRevision) {
        next.addDir(path, copyFromPath, copyFromRevision);
    }

    public void openDir(String path, long revision) {
        next.openDir(path, revision);
    }

    public void changeDirProperty(String name, SVNPropertyValue value) {
        next.changeDirProperty(name, value);
    }

    public void closeDir() {
        next.closeDir();
    }

    public void addFile(String path, String copyFromPath, long copyFromRevision) {
        next.addFile(path, copyFromPath, copyFromRevision);
    }

    public void openFile(String path, long revision) {
        next.openFile(path, revision);
    }

    public void changeFileProperty(String path, String name, SVNPropertyValue value) {
        next.changeFileProperty(path, name, value);
    }

    public void closeFile(String path, String textChecksum) {
        next.closeFile(path, textChecksum);
    }

    public SVNCommitInfo closeEdit() {
        return next.closeEdit();
    }

    public void abortEdit() {
        next.abortEdit();
    }

    public void applyTextDelta(String path, String baseChecksum) {
        next.applyTextDelta(path, baseChecksum);
    }

    public OutputStream textDeltaChunk(String path, SVNDiffWindow diffWindow) {
        return next.textDeltaChunk(path, diffWindow);
    }

    public void textDeltaEnd(String path) {
        next.textDeltaEnd(path);
    }

    public void openCopiedNode(Ancestor node, String copyPath, long copyRevision) {
        next.openCopiedNode(node, copyPath, copyRevision);
    }

    public void openNode(Ancestor node, long revision) {
        next.openNode(node, revision);
    }

    public void resetNode() {
        next.resetNode();
    }

    public void deleteNode(Ancestor node) {
        next.deleteNode(node);
    }

    public void finishEdit() {
        next.finishEdit();
    }
}
