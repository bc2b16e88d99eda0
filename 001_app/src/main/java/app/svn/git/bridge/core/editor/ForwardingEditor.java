package app.svn.git.bridge.core.editor;

import app.commit.Ancestor;
import app.svn.commit.DeltaEditor;

import java.io.OutputStream;

import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;

/**
 * Passes every call to a delegate, with the paths mapped by {@link #map(String)}.
 */
abstract class ForwardingEditor implements DeltaEditor {

    protected final DeltaEditor delegate;

    ForwardingEditor(DeltaEditor delegate) {
        this.delegate = delegate;
    }

    protected abstract String map(String path);

    public void targetRevision(long revision) {
        delegate.targetRevision(revision);
    }

    public void openRoot(long revision) {
        delegate.openRoot(revision);
    }

    public void deleteEntry(String path, long revision) {
        delegate.deleteEntry(map(path), revision);
    }

    public void absentDir(String path) {
        delegate.absentDir(map(path));
    }

    public void absentFile(String path) {
        delegate.absentFile(map(path));
    }

    public void addDir(String path, String copyFromPath, long copyFromRevision) {
        delegate.addDir(map(path), copyFromPath, copyFromRevision);
    }

    public void openDir(String path, long revision) {
        delegate.openDir(map(path), revision);
    }

    public void changeDirProperty(String name, SVNPropertyValue value) {
        delegate.changeDirProperty(name, value);
    }

    public void closeDir() {
        delegate.closeDir();
    }

    public void addFile(String path, String copyFromPath, long copyFromRevision) {
        delegate.addFile(map(path), copyFromPath, copyFromRevision);
    }

    public void openFile(String path, long revision) {
        delegate.openFile(map(path), revision);
    }

    public void changeFileProperty(String path, String name, SVNPropertyValue value) {
        delegate.changeFileProperty(map(path), name, value);
    }

    public void closeFile(String path, String textChecksum) {
        delegate.closeFile(map(path), textChecksum);
    }

    public SVNCommitInfo closeEdit() {
        return delegate.closeEdit();
    }

    public void abortEdit() {
        delegate.abortEdit();
    }

    public void applyTextDelta(String path, String baseChecksum) {
        delegate.applyTextDelta(map(path), baseChecksum);
    }

    public OutputStream textDeltaChunk(String path, SVNDiffWindow diffWindow) {
        return delegate.textDeltaChunk(map(path), diffWindow);
    }

    public void textDeltaEnd(String path) {
        delegate.textDeltaEnd(map(path));
    }

    public void openCopiedNode(Ancestor node, String copyPath, long copyRevision) {
        delegate.openCopiedNode(node, copyPath, copyRevision);
    }

    public void openNode(Ancestor node, long revision) {
        delegate.openNode(node, revision);
    }

    public void resetNode() {
        delegate.resetNode();
    }

    public void deleteNode(Ancestor node) {
        delegate.deleteNode(node);
    }

    public void finishEdit() {
        delegate.finishEdit();
    }
}
