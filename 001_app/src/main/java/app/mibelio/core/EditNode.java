package app.mibelio.core;

import app.svn.commit.ChangeRecord;
import app.svn.commit.DeltaEditor;
import app.svn.commit.EditEntry;

import org.tmatesoft.svn.core.SVNLogEntryPath;
import org.tmatesoft.svn.core.io.SVNRepository;

/**
 * Note that nodes can be detached from their copy-source.
 */
public class EditNode implements EditEntry, ChangeRecord {

    /**
     * Change kind (one of the SVNLogEntryPath type codes) and path are fixed, while the file flag,
     * visited state and copy detachment can change after construction.
     */
    private final String path;
    private final long revision;
    private final char kind;

    private boolean file;
    private boolean visited;
    private boolean detached;
    private String copyFromPath;
    private long copyFromRevision;


    /**
     * Constructor for nodes that have no copy-source.
     */
    public EditNode(String path, long revision, char kind, boolean file) {
        this.path = path;
        this.revision = revision;
        this.kind = kind;
        this.file = file;
        this.copyFromRevision = SVNRepository.INVALID_REVISION;
        visited = false;
        detached = false;
    }

    /**
     * Delegates first, so visited and detached start false and the copy source is active until
     * setDetached(true) is called.
     */
    public EditNode(String path, long revision, String copyFromPath, long copyFromRevision, char kind, boolean file) {
        this(path, revision, kind, file);
        this.copyFromPath = copyFromPath;
        this.copyFromRevision = copyFromRevision;
        detached = false;
    }

    /**
     * Returns the path of this entry.
     */
    public String getPath() {
        return path;
    }

    /**
     * Return the active copy path, if there is one, or null if there isn't.
     */
    public String getCopyPath() {
        // Detaching only hides the copy source from this getter, getCopyRevision and
        // hasActiveCopy; getCopyFromPath still returns it.
        return detached ? null : copyFromPath;
    }

    /**
     * Return the active copy revision, if there is one,
     * or SVNRepository.INVALID_REVISION if there isn't.
     */
    public long getCopyRevision() {
        return detached ? SVNRepository.INVALID_REVISION : copyFromRevision;
    }

    /**
     * Returns the copy-source, even if the node is detached.
     */
    public String getCopyFromPath() {
        return copyFromPath;
    }

    /**
     * Return true if this node is detached from its copy-source, false otherwise.
     */
    public boolean isDetached() {
        return detached;
    }

    /**
     * Set the detached property of this node to the given value.
     */
    public void setDetached(boolean detached) {
        this.detached = detached;
    }

    /**
     * Send this node's open/add/delete event to the given editor.
     */
    public void sendOpen(DeltaEditor editor, long parentRevision) {
        // A deleted node sends only deleteEntry, whatever its file flag. A replaced node sends
        // deleteEntry then an add at the same path, so the editor never sees an add over an
        // existing entry. A node without an active copy source is added without history.
        if (isDeleted()) {
            editor.deleteEntry(path, parentRevision);
        } else if (file) {
            if (isAdded() || isReplaced()) {
                if (isReplaced()) {
                    AppLogger.get().info("(GsForceVisitEditor): deleteEntry " + path);
                    editor.deleteEntry(path, parentRevision);
                }
                AppLogger.get().info("(GsForceVisitEditor): addFile " + path + " copyFromPath = " + copyFromPath + " copyFromRevision = " + copyFromRevision);
                editor.addFile(path, getCopyPath(), getCopyRevision());
            } else {
                AppLogger.get().info("(GsForceVisitEditor): openFile " + path);
                editor.openFile(path, parentRevision);
            }
        } else {
            if (isAdded() || isReplaced()) {
                if (isReplaced()) {
                    AppLogger.get().info("(GsForceVisitEditor): deleteEntry " + path);
                    editor.deleteEntry(path, parentRevision);
                }
                AppLogger.get().info("(GsForceVisitEditor): addDir " + path + " copyFromPath = " + copyFromPath + " copyFromRevision = " + copyFromRevision);
                editor.addDir(path, getCopyPath(), getCopyRevision());
            } else {
                AppLogger.get().info("(GsForceVisitEditor): openDir " + path);
                editor.openDir(path, parentRevision);
            }
        }
    }

    /**
     * No-op hook; sends nothing to the given editor.
     */
    public void sendNoop(DeltaEditor editor) {
    }

    /**
     * Send this node's close event to the given editor.
     */
    public void sendClose(DeltaEditor editor, String textChecksum) {
        // Deleted nodes get no close, matching sendOpen, which opened nothing for them. closeDir
        // takes no path, so directory closes must come in the reverse order of their opens.
        if (!isDeleted()) {
            if (file) {
                AppLogger.get().info("(GsForceVisitEditor): closeFile " + path);
                editor.closeFile(path, textChecksum);
            } else {
                AppLogger.get().info("(GsForceVisitEditor): closeDir " + path);
                editor.closeDir();
            }
        }
    }

    /**
     * Return true if this node was added.
     */
    public boolean isAdded() {
        return kind == SVNLogEntryPath.TYPE_ADDED;
    }

    /**
     * Return true if this node is a file, false if it's a directory.
     * Do not call on unvisited nodes.
     */
    public boolean isFile() {
        // Both isFile and isDirectory return false until setFile has been called, whatever flag
        // the constructor was given.
        return visited && file;
    }

    /**
     * The only place that marks a node visited.
     */
    public void setFile(boolean file) {
        this.file = file;
        visited = true;
    }

    /**
     * Return true if this node is a directory, false if it's a file.
     * Do not call on unvisited nodes.
     */
    public boolean isDirectory() {
        return visited && !file;
    }

    /**
     * Return true if this node is unvisited.
     */
    public boolean isUnvisited() {
        return !visited;
    }

    /**
     * A null argument returns 1, so null sorts first. Paths compare by UTF-16 code unit, so "a.b"
     * sorts before "a/b" because '.' is 0x2E and '/' is 0x2F.
     */
    public int compareToNode(EditEntry node) {
        return node == null
            ? 1
            : path.compareTo(node.getPath());
    }

    @Override
    public long getRevision() {
        return revision;
    }

    @Override
    public char getKind() {
        return kind;
    }

    @Override
    public boolean isModified() {
        return kind == SVNLogEntryPath.TYPE_MODIFIED;
    }

    @Override
    public boolean isReplaced() {
        return kind == SVNLogEntryPath.TYPE_REPLACED;
    }

    @Override
    public boolean isDeleted() {
        return kind == SVNLogEntryPath.TYPE_DELETED;
    }

    @Override
    public boolean hasActiveCopy() {
        // Unlike hasCopyFrom, this is false once the node is detached.
        return copyFromPath != null && !detached;
    }

    public int compareToEntry(EditNode node) {
        return node == null
            ? 1
            : path.compareTo(node.path);
    }

    @Override
    public boolean hasCopyFrom() {
        return copyFromPath != null;
    }

    public int compareTo(Object o) {
        // Any argument that is not an EditEntry throws ClassCastException.
        return compareToNode((EditEntry) o);
    }

}
