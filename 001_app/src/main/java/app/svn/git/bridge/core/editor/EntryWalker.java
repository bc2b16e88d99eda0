/*
 * Translates the path and text callbacks of an SVN edit into calls on an EditorHandler.
 * Directories and files, whether added or opened, become applyChange on the last path segment.
 * Closes become closeEntries, and a deletion becomes applyChangeRange followed by abortEntries.
 * File text is collected in memory from applyTextDelta to textDeltaEnd and then handed over as one
 * byte array. The target revision is kept and passed to the session and to node openings, so
 * targetRevision is expected before openNode or openCopiedNode.
 */
package app.svn.git.bridge.core.editor;

import app.commit.Ancestor;
import app.commit.Monitor;
import app.commit.ReposSession;
import app.mibelio.core.BranchRef;
import app.mibelio.core.MibeLioRepository;
import app.mibelio.core.PathUtil;
import app.mibelio.core.filter.FilterSet;
import app.svn.commit.AbstractEditor;
import app.svn.commit.EditorHandler;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;

/**
 * Turns the paths and texts of an SVN edit into the entries and contents of the tree builder.
 */
public class EntryWalker extends AbstractEditor {

    private final EditorHandler handler;
    private final Monitor monitor;
    private final ReposSession session;
    /**
     * This stays -1 until targetRevision is called. openNode and openCopiedNode pass this value to
     * the handler, not their own revision argument.
     */
    private long revision = -1;
    private ByteArrayOutputStream text;

    public EntryWalker(EditorHandler handler, MibeLioRepository repo, BranchRef branch,
            FilterSet.EntryOptions options, Monitor monitor, ReposSession session, boolean fetchProperties,
            boolean fetchContents, boolean fetchDeletions, boolean fetchFullHistory) {
        this.handler = handler;
        this.monitor = monitor;
        this.session = session;
    }

    @Override
    public void targetRevision(long revision) {
        this.revision = revision;
        session.setCurrentRevision(revision);
    }

    @Override
    public void openCopiedNode(Ancestor node, String copyPath, long copyRevision) {
        handler.openCopiedNodeAt(node, revision, copyPath, copyRevision);
    }

    @Override
    public void openNode(Ancestor node, long revision) {
        // An opened node is treated as a copy of itself: its own path at copy revision -1, opened
        // at the edit's target revision.
        handler.openCopiedNodeAt(node, this.revision, node.getPath(), -1);
    }

    @Override
    public void deleteEntry(String path, long revision) {
        handler.applyChangeRange(PathUtil.tail(path), true, false);
        handler.abortEntries();
    }

    @Override
    public void addDir(String path, String copyFromPath, long copyFromRevision) {
        handler.applyChange(PathUtil.tail(path), true, true);
    }

    @Override
    public void openDir(String path, long revision) {
        handler.applyChange(PathUtil.tail(path), true, true);
    }

    @Override
    public void closeDir() {
        handler.closeEntries();
    }

    @Override
    public void addFile(String path, String copyFromPath, long copyFromRevision) {
        handler.applyChange(PathUtil.tail(path), false, true);
    }

    @Override
    public void openFile(String path, long revision) {
        handler.applyChange(PathUtil.tail(path), false, true);
    }

    @Override
    public void applyTextDelta(String path, String baseChecksum) {
        // Each file gets a fresh buffer. textDeltaChunk returns it for every window, so the output
        // of all the file's windows accumulates in it.
        text = new ByteArrayOutputStream();
    }

    @Override
    public OutputStream textDeltaChunk(String path, SVNDiffWindow diffWindow) {
        return text;
    }

    @Override
    public void textDeltaEnd(String path) {
        // Cancellation is checked once per file, before that file's bytes reach the handler.
        monitor.checkCancelled();
        session.fileReceived();
        handler.applyBytes(text.toByteArray(), 0, text.size());
        // The buffer is cleared once its bytes are handed over; the next file gets a new one from
        // applyTextDelta.
        text = null;
    }

    @Override
    public void closeFile(String path, String textChecksum) {
        handler.closeEntries();
    }
}
