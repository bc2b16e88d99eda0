/*
 * Broadcasts delta-editor calls to an ordered set of DeltaEditor instances while tracking which
 * repository node is open, where the walk is inside it and which paths to skip. Nodes come from
 * rootProvider: openRoot, and addDir or openDir seen while no node is open, look a path up and
 * open the node, after which currentPath and depth follow the directory walk. A PathTracker
 * decides per path whether calls are forwarded, and guard is checked on most calls and records
 * events against the revision last given to targetRevision. Close, reset and closeEdit calls go
 * through closingEditors, whose order addEditorFirst can change, while all others go through
 * editors in insertion order.
 */
package app.svn.commit;

import app.commit.Ancestor;
import app.commit.LogMessage;
import app.commit.Monitor;
import app.commit.ReposSession;
import app.mibelio.core.AppLogger;
import app.mibelio.core.PathUtil;
import app.mibelio.core.RefFilter;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;

public class ListEditorChain implements DeltaEditor {

    /**
     * Receives forwarded calls in the order editors were added.
     */
    private final List editors;
    /**
     * Same editors as editors, but in the order used by closeDir, closeFile, resetNode and
     * closeEdit; addEditorFirst may insert into the middle of it.
     */
    private final List closingEditors;
    private final PathTracker pathTracker;
    private final Monitor guard;
    private ReposSession session;
    /**
     * Slot in closingEditors where addEditorFirst inserts; -1 until the first such call after an
     * addEditor, which fixes it at the last existing position.
     */
    private int insertIndex;

    /**
     * Node currently open; while null, most calls only record the event or return.
     */
    private Ancestor currentNode;
    /**
     * Number of forwarded directory levels opened below the node; closeDir at zero closes the node
     * itself.
     */
    private int depth;
    private final RefFilter rootProvider;
    /**
     * false until the first openRoot; setRootOpened can set it either way.
     */
    private boolean rootOpened;
    private String currentPath;
    /**
     * Revision passed to guard.record; stays 0 until targetRevision is called.
     */
    private long targetRevision;

    public ListEditorChain(final RefFilter rootProvider, final Monitor guard, final ReposSession session) {
        this.guard = guard;
        this.session = session;
        this.editors = new ArrayList();
        this.closingEditors = new ArrayList();
        this.rootProvider = rootProvider;
        this.currentNode = null;
        this.depth = 0;
        this.insertIndex = -1;
        this.rootOpened = false;
        this.pathTracker = new PathTracker();
    }

    /**
     * Starting a node resets currentPath and depth so later joins and closes are relative to this
     * node.
     */
    public void openCopiedNode(final Ancestor node, final String copyPath, final long atRevision) {
        guard.check();
        this.currentNode = node;
        depth = 0;
        currentPath = "";
        for (Iterator iter= editors.iterator(); iter.hasNext(); ) {
            final DeltaEditor editor = (DeltaEditor) iter.next();
            editor.openCopiedNode(node, copyPath, atRevision);
        }
    }

    public void openNode(final Ancestor node, final long rev) {
        guard.check();
        this.currentNode = node;
        depth = 0;
        currentPath = "";
        for (Iterator iter= editors.iterator(); iter.hasNext(); ) {
            final DeltaEditor editor = (DeltaEditor) iter.next();
            editor.openNode(node, rev);
        }
    }

    /**
     * Resets through closingEditors and then forgets the node, so following calls are treated as
     * outside any node.
     */
    public void resetNode() {
        guard.check();
        for (Iterator iter= closingEditors.iterator(); iter.hasNext(); ) {
            final DeltaEditor editor = (DeltaEditor) iter.next();
            editor.resetNode();
        }
        currentPath = "";
        currentNode = null;
    }

    /**
     * Deleting a whole node also leaves the chain with no open node.
     */
    public void deleteNode(final Ancestor node) {
        guard.check();
        for (Iterator iter= editors.iterator(); iter.hasNext(); ) {
            final DeltaEditor editor = (DeltaEditor) iter.next();
            editor.deleteNode(node);
        }
        currentPath = "";
        currentNode = null;
    }

    public void targetRevision(final long revision) {
        guard.check();
        this.targetRevision = revision;
        for (Iterator iter= editors.iterator(); iter.hasNext(); ) {
            final DeltaEditor editor = (DeltaEditor) iter.next();
            editor.targetRevision(revision);
        }
    }

    /**
     * A missing node for the empty path means the root is ignored and no editor sees openRoot;
     * otherwise the node is opened before openRoot is forwarded.
     */
    public void openRoot(final long rev) {
        guard.check();
        final Ancestor rootNode = rootProvider.find("");
        if (rootNode == null) {
            return;
        }
        // The first root opened is treated as a copy without a source.
        if (!rootOpened) {
            rootOpened = true;
            openCopiedNode(rootNode, null, -1L);
        } else {
            openNode(rootNode, rev);
        }
        for (Iterator iter= editors.iterator(); iter.hasNext(); ) {
            final DeltaEditor editor = (DeltaEditor) iter.next();
            editor.openRoot(rev);
        }
    }

    /**
     * The deletion is recorded before any filtering, and nothing is forwarded while the tracker
     * reports empty. With a node open, an entry the tracker matches is dropped; with no node open,
     * a node found for the path is deleted as a whole and anything else is ignored; only the
     * remaining case forwards deleteEntry.
     */
    public void deleteEntry(final String path, final long rev) {
        guard.check();

        guard.record(targetRevision, path, currentNode != null, LogMessage.fileDeleted, session.getSession());

        if (pathTracker.isEmpty()) {
            return;
        }
        if (currentNode != null) {
            // currentPath is node-relative, so the entry path is built from it plus PathUtil.tail
            // of path.
            final String entryPath = PathUtil.join(currentPath, PathUtil.tail(path));
            if (pathTracker.matches(currentNode, entryPath, false)) {
                return;
            }
        }
        if (currentNode == null) {
            final Ancestor node = rootProvider.find(path);
            if (node != null) {
                deleteNode(node);
                return;
            }
            return;
        }
        for (Iterator iter= editors.iterator(); iter.hasNext(); ) {
            final DeltaEditor editor = (DeltaEditor) iter.next();
            editor.deleteEntry(path, rev);
        }
    }

    /**
     * Logged as a warning and forwarded with no node or tracker check.
     */
    public void absentDir(final String path) {
        AppLogger.operation().warn("Absent dir: " + path);
        guard.check();
        for (Iterator iter= editors.iterator(); iter.hasNext(); ) {
            final DeltaEditor editor = (DeltaEditor) iter.next();
            editor.absentDir(path);
        }
    }

    public void absentFile(final String path) {
        AppLogger.operation().warn("Absent file: " + path);
        guard.check();
        for (Iterator iter= editors.iterator(); iter.hasNext(); ) {
            final DeltaEditor editor = (DeltaEditor) iter.next();
            editor.absentFile(path);
        }
    }

    /**
     * Outside a node, a name that rootProvider maps to a node starts that node as a copy from the
     * given source and the directory itself is not forwarded. Inside a node the name joins
     * currentPath; when the tracker is non-empty and does not match, every editor gets addDir and
     * depth grows, otherwise enterSkipped is called and depth stays.
     */
    public void addDir(final String name, final String copyFromPath, final long copyFromRevision) {
        guard.check();
        if (currentNode == null) {
            final Ancestor node = rootProvider.find(name);
            guard.record(targetRevision, name, node != null, LogMessage.addDirectoryAgain, session.getSession());
            if (node != null) {
                openCopiedNode(node, copyFromPath, copyFromRevision);
                depth = 0;
            }
            return;
        }
        // Copy sources inside a node are only logged; they are still forwarded unchanged.
        if (copyFromPath != null) {
            AppLogger.operation().warn("addDir is called with path=" + name + ", copyFromPath=" + copyFromPath + ", copyFromRevision=" + copyFromRevision);
        }

        currentPath = PathUtil.join(currentPath, PathUtil.tail(name));
        if (!pathTracker.isEmpty()) {
            if (!pathTracker.matches(currentNode, currentPath, false)) {
                for (Iterator iter= editors.iterator(); iter.hasNext(); ) {
                    final DeltaEditor editor = (DeltaEditor) iter.next();
                    editor.addDir(name, copyFromPath, copyFromRevision);
                }
                depth++;
                return;
            }
        }
        pathTracker.enterSkipped();
    }

    /**
     * Same flow as addDir, except that a directory found outside a node opens it as a plain node
     * at rev.
     */
    public void openDir(final String name, final long rev) {
        guard.check();
        if (currentNode == null) {
            final Ancestor node = rootProvider.find(name);
            guard.record(targetRevision, name, node != null, LogMessage.openDirectoryAgain, session.getSession());
            if (node != null) {
                openNode(node, rev);
                depth = 0;
            }
            return;
        }

        currentPath = PathUtil.join(currentPath, PathUtil.tail(name));
        if (!pathTracker.isEmpty()) {
            if (!pathTracker.matches(currentNode, currentPath, false)) {
                for (Iterator iter= editors.iterator(); iter.hasNext(); ) {
                    final DeltaEditor editor = (DeltaEditor) iter.next();
                    editor.openDir(name, rev);
                }
                depth++;
                return;
            }
        }
        pathTracker.enterSkipped();
    }

    /**
     * Uses currentPath without changing it and forwards only when the tracker is non-empty and
     * does not match it.
     */
    public void changeDirProperty(final String name, final SVNPropertyValue value) {
        guard.check();

        if (currentNode == null) {
            return;
        }

        if (!pathTracker.isEmpty()) {
            if (!pathTracker.matches(currentNode, currentPath, false)) {
                for (Iterator iter= editors.iterator(); iter.hasNext(); ) {
                    final DeltaEditor editor = (DeltaEditor) iter.next();
                    editor.changeDirProperty(name, value);
                }
            }
        }
    }

    /**
     * currentPath steps up before the checks. An empty tracker gets leaveSkipped; at depth 0 the
     * directory being closed is the node root, so the node is reset instead of forwarding
     * closeDir; deeper levels are closed in closingEditors order and depth drops by one.
     */
    public void closeDir() {
        guard.check();

        if (currentNode == null) {
            return;
        }
        currentPath = PathUtil.parent(currentPath);
        if (pathTracker.isEmpty()) {
            pathTracker.leaveSkipped();
            return;
        }
        if (depth == 0) {
            resetNode();
        } else {
            for (Iterator iter= closingEditors.iterator(); iter.hasNext(); ) {
                final DeltaEditor editor = (DeltaEditor) iter.next();
                editor.closeDir();
            }
            depth--;
        }
    }

    /**
     * Files pass true as the matches flag where directories pass false, and never change depth,
     * matching closeFile, which leaves depth alone.
     */
    public void addFile(final String name, final String copyFromPath, final long copyFromRevision) {
        guard.check();
        
        guard.record(targetRevision, name, currentNode != null, LogMessage.addFileAgain, session.getSession());
        
        if (currentNode == null) {
            return;
        }
        currentPath = PathUtil.join(currentPath, PathUtil.tail(name));
        if (!pathTracker.isEmpty()) {
            if (!pathTracker.matches(currentNode, currentPath, true)) {
                for (Iterator iter= editors.iterator(); iter.hasNext(); ) {
                    final DeltaEditor editor = (DeltaEditor) iter.next();
                    editor.addFile(name, copyFromPath, copyFromRevision);
                }
                return;
            }
        }
        pathTracker.enterSkipped();
    }

    public void openFile(final String name, final long rev) {
        guard.check();
        
        guard.record(targetRevision, name, currentNode != null, LogMessage.openFileAgain, session.getSession());

        if (currentNode == null) {
            return;
        }

        currentPath = PathUtil.join(currentPath, PathUtil.tail(name));
        if (!pathTracker.isEmpty()) {
            if (!pathTracker.matches(currentNode, currentPath, true)) {
                for (Iterator iter= editors.iterator(); iter.hasNext(); ) {
                    final DeltaEditor editor = (DeltaEditor) iter.next();
                    editor.openFile(name, rev);
                }
                return;
            }
        }
        pathTracker.enterSkipped();
    }

    /**
     * Forwarded without a path match check; only an open node and a non-empty tracker are
     * required.
     */
    public void changeFileProperty(final String path, final String name, final SVNPropertyValue value) {
        guard.check();
        
        guard.record(targetRevision, path, currentNode != null, LogMessage.changeProperties, session.getSession());

        if (currentNode == null) {
            return;
        }
        if (pathTracker.isEmpty()) {
            return;
        }
        for (Iterator iter= editors.iterator(); iter.hasNext(); ) {
            final DeltaEditor editor = (DeltaEditor) iter.next();
            editor.changeFileProperty(path, name, value);
        }
    }

    /**
     * Mirror of the file open calls: currentPath steps up, an empty tracker gets leaveSkipped, and
     * otherwise closeFile goes to closingEditors.
     */
    public void closeFile(final String path, final String textChecksum) {
        guard.check();

        if (currentNode == null) {
            return;
        }
        currentPath = PathUtil.parent(currentPath);
        if (pathTracker.isEmpty()) {
            pathTracker.leaveSkipped();
            return;
        }
        for (Iterator iter= closingEditors.iterator(); iter.hasNext(); ) {
            final DeltaEditor editor = (DeltaEditor) iter.next();
            editor.closeFile(path, textChecksum);
        }
    }

    /**
     * Returns the last non-null commit info in closingEditors order, or null if no editor gives
     * one.
     */
    public SVNCommitInfo closeEdit() {
        guard.check();

        SVNCommitInfo commitInfo = null;
        for (Iterator iter= closingEditors.iterator(); iter.hasNext(); ) {
            final DeltaEditor editor = (DeltaEditor) iter.next();
            final SVNCommitInfo info = editor.closeEdit();
            if (info != null) {
                commitInfo = info;
            }
        }
        return commitInfo;
    }

    public void abortEdit() {
        guard.check();
        for (Iterator iter= editors.iterator(); iter.hasNext(); ) {
            final DeltaEditor editor = (DeltaEditor) iter.next();
            editor.abortEdit();
        }
    }

    public void applyTextDelta(final String path, final String checksum) {
        guard.check();

        guard.record(targetRevision, path, currentNode != null, LogMessage.receiveDelta, session.getSession());

        if (currentNode == null) {
            return;
        }
        if (pathTracker.isEmpty()) {
            return;
        }
        for (Iterator iter= editors.iterator(); iter.hasNext(); ) {
            final DeltaEditor editor = (DeltaEditor) iter.next();
            editor.applyTextDelta(path, checksum);
        }
    }

    /**
     * Every editor is offered the window; only the stream from the last editor returning a
     * non-null one is handed back.
     */
    public OutputStream textDeltaChunk(final String path, final SVNDiffWindow diffWindow) {
        guard.check();

        OutputStream result = null;
        if (currentNode == null) {
            return null;
        }
        if (pathTracker.isEmpty()) {
            return null;
        }
        for (Iterator iter= editors.iterator(); iter.hasNext(); ) {
            final DeltaEditor editor = (DeltaEditor) iter.next();
            final OutputStream os = editor.textDeltaChunk(path, diffWindow);
            if (os != null) {
                result = os;
            }
        }
        return result;
    }

    public void textDeltaEnd(final String path) {
        guard.check();

        if (currentNode == null) {
            return;
        }
        if (pathTracker.isEmpty()) {
            return;
        }
        for (Iterator iter= editors.iterator(); iter.hasNext(); ) {
            final DeltaEditor editor = (DeltaEditor) iter.next();
            editor.textDeltaEnd(path);
        }
    }

    /**
     * Unlike the other forwarded calls, this one skips guard.check.
     */
    public void finishEdit() {
        for (Iterator iter= editors.iterator(); iter.hasNext(); ) {
            final DeltaEditor editor = (DeltaEditor) iter.next();
            editor.finishEdit();
        }
    }

    public void setRootOpened(final boolean isOpen) {
        rootOpened = isOpen;
    }

    public Ancestor getCurrentNode() {
        return currentNode;
    }

    public String getCurrentPath() {
        return currentPath;
    }

    public boolean isPathVisible(final PathSpec spec) {
        return pathTracker.isVisible(spec);
    }

    public PathTracker getPathTracker() {
        return pathTracker;
    }

    /**
     * Appends to both lists and clears the insert slot, so the next addEditorFirst recomputes it
     * from the new size.
     */
    public void addEditor(final DeltaEditor editor) {
        editors.add(editor);
        closingEditors.add(editor);
        insertIndex = -1;
    }

    /**
     * Example: with closingEditors [A, B], addEditorFirst(C) fixes the slot at 1, giving [A, C,
     * B]; a further addEditorFirst(D) inserts at 1 again, giving [A, D, C, B]. editors only ever
     * appends.
     */
    public void addEditorFirst(final DeltaEditor editor) {
        editors.add(editor);
        if (closingEditors.size() == 0) {
            closingEditors.add(editor);
        } else {
            if (insertIndex == -1) {
                insertIndex = closingEditors.size() - 1;
            }
            closingEditors.add(insertIndex, editor);
        }
    }
}
