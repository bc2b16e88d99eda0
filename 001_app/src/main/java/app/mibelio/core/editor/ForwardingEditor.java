/*
 * The base class of the commit editors, which are chained so that each holds the next, down to the
 * SVN library's editor. Each call is passed on as it is, except that path arguments go through
 * map. A subclass overrides the calls it cares about and calls super to keep the chain going. An
 * override that skips super drops the call, as DeltaAdapter and NotifyingEditor show by always
 * calling it after their own work.
 */
package app.mibelio.core.editor;

import java.io.OutputStream;

import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;

import app.commit.Ancestor;
import app.svn.commit.DeltaEditor;

/**
 * Hands every call on to the next editor of a chain, with the paths mapped by {@link #map(String)};
 * subclasses change the calls they care about.
 */
public class ForwardingEditor implements DeltaEditor {

    /**
     * It is protected so that subclasses can send calls straight to the next editor and skip their
     * own overrides, as DeletionEditor does when it sends a node's open.
     */
    protected final DeltaEditor next;

    public ForwardingEditor(DeltaEditor next) {
        this.next = next;
    }

    /**
     * The path the next editor gets; the same path unless a subclass says otherwise.
     */
    protected String map(String path) {
        return path;
    }

    public void targetRevision(long revision) {
        next.targetRevision(revision);
    }

    public void openRoot(long revision) {
        next.openRoot(revision);
    }

    public void deleteEntry(String path, long revision) {
        next.deleteEntry(map(path), revision);
    }

    public void absentDir(String path) {
        next.absentDir(map(path));
    }

    public void absentFile(String path) {
        next.absentFile(map(path));
    }

    /**
     * Only the path being added is mapped; the copy source path goes on as given, here and in
     * addFile.
     */
    public void addDir(String path, String copyFromPath, long copyFromRevision) {
        next.addDir(map(path), copyFromPath, copyFromRevision);
    }

    public void openDir(String path, long revision) {
        next.openDir(map(path), revision);
    }

    public void changeDirProperty(String name, SVNPropertyValue value) {
        // Directory property calls carry no path and apply to whichever directory the next editor
        // has open.
        next.changeDirProperty(name, value);
    }

    public void closeDir() {
        next.closeDir();
    }

    public void addFile(String path, String copyFromPath, long copyFromRevision) {
        next.addFile(map(path), copyFromPath, copyFromRevision);
    }

    public void openFile(String path, long revision) {
        next.openFile(map(path), revision);
    }

    public void changeFileProperty(String path, String name, SVNPropertyValue value) {
        next.changeFileProperty(map(path), name, value);
    }

    public void closeFile(String path, String textChecksum) {
        next.closeFile(map(path), textChecksum);
    }

    public SVNCommitInfo closeEdit() {
        return next.closeEdit();
    }

    public void abortEdit() {
        next.abortEdit();
    }

    public void applyTextDelta(String path, String baseChecksum) {
        next.applyTextDelta(map(path), baseChecksum);
    }

    public OutputStream textDeltaChunk(String path, SVNDiffWindow diffWindow) {
        return next.textDeltaChunk(map(path), diffWindow);
    }

    public void textDeltaEnd(String path) {
        next.textDeltaEnd(map(path));
    }

    /**
     * The node calls take Ancestor bindings rather than paths, so map does not touch them, and
     * copyPath is forwarded unmapped as well.
     */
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
