/*
 * Gives every DeltaEditor callback an empty body, so a subclass overrides only the calls it
 * handles. The node-level calls forward to a second set of hooks: openCopiedNode to addEntry with
 * the copy path and revision unchanged, openNode to openEntry, deleteNode to deleteBranch, and
 * resetNode to mergeContents, which calls finishEdit; each of those hooks does nothing here.
 */
package app.svn.commit;

import app.commit.Ancestor;

import java.io.OutputStream;

import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;

/**
 * A DeltaEditor that ignores every call, for editors that take part in only some of them. The node
 * events reach the addEntry / openEntry / deleteBranch vocabulary, and a node's close reaches
 * mergeContents, then finishEdit.
 */
public abstract class AbstractEditor implements DeltaEditor {

    public void targetRevision(long revision) {
    }

    public void openRoot(long revision) {
    }

    public void deleteEntry(String path, long revision) {
    }

    public void absentDir(String path) {
    }

    public void absentFile(String path) {
    }

    public void addDir(String path, String copyFromPath, long copyFromRevision) {
    }

    public void openDir(String path, long revision) {
    }

    public void changeDirProperty(String name, SVNPropertyValue value) {
    }

    public void closeDir() {
    }

    public void addFile(String path, String copyFromPath, long copyFromRevision) {
    }

    public void openFile(String path, long revision) {
    }

    public void changeFileProperty(String path, String name, SVNPropertyValue value) {
    }

    public void closeFile(String path, String textChecksum) {
    }

    /**
     * No commit info is produced unless a subclass overrides this.
     */
    public SVNCommitInfo closeEdit() {
        return null;
    }

    public void abortEdit() {
    }

    public void applyTextDelta(String path, String baseChecksum) {
    }

    /**
     * Returns no stream; a subclass that receives text deltas must override it.
     */
    public OutputStream textDeltaChunk(String path, SVNDiffWindow diffWindow) {
        return null;
    }

    public void textDeltaEnd(String path) {
    }

    public void openCopiedNode(Ancestor node, String copyPath, long copyRevision) {
        addEntry(node, copyPath, copyRevision);
    }

    public void openNode(Ancestor node, long revision) {
        openEntry(node, revision);
    }

    public void deleteNode(Ancestor node) {
        deleteBranch(node);
    }

    public void resetNode() {
        mergeContents();
    }

    /**
     * A subclass that overrides mergeContents without calling super cuts finishEdit out of the
     * resetNode chain.
     */
    public void mergeContents() {
        finishEdit();
    }

    public void finishEdit() {
    }

    @Override
    public void addEntry(Ancestor node, String copyPath, long copyRevision) {
    }

    @Override
    public void openEntry(Ancestor node, long revision) {
    }

    @Override
    public void deleteBranch(Ancestor node) {
    }
}
