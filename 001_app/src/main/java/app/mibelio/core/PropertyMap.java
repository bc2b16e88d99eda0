/*
 * Drives a commit delta editor from a tree diff walk: the walker calls enterEntry and leaveEntry
 * around each path, and each call turns that path's old and new entries into delete, add, open,
 * property and text calls on the editor. Directories stay open on the editor from their enterEntry
 * until their leaveEntry, so their children's edits land inside them, while a file is opened and
 * closed within one enterEntry. A path that is filtered out or deleted is kept in skippedPath, and
 * nothing below it is sent until the walk leaves it. The changes flag records whether any edit
 * beyond a plain open was sent.
 */
package app.mibelio.core;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;

import app.commit.Ancestor;
import app.commit.ChangeContext;
import app.commit.TreeDiffListener;
import app.commit.Monitor;
import app.commit.NodeType;
import app.commit.SvnConfigView;
import app.mibelio.core.filter.PathFilter;
import app.mibelio.core.tree.TreeSource;
import app.mibelio.errors.AppException;
import app.svn.commit.DeltaEditor;
import app.svn.commit.PathSpec;

/**
 * Turns the rows of a commit's tree diff into commit editor calls, inside the branch directory the
 * editor has open. A path missing on the new side is deleted (with all below it); a path new, or a
 * copy destination, is added, with its copy source as history; a changed file is opened and its
 * text and properties sent. Directories are closed when the diff leaves them.
 */
public class PropertyMap implements TreeDiffListener {

    private final MibeLioRepository repo;
    private final BranchRef branch;
    private final DeltaEditor editor;
    private final String basePath;
    private final String copyBasePath;
    private final long revision;
    /**
     * Maps a diff path to its copy source, relative to copyBasePath; paths absent from it carry no
     * history.
     */
    private final Map copies;
    private final PathSpec pathSpec;
    private final Ancestor target;
    private final PathFilter pathFilter;
    private final List attributeFiles;
    private final List ignoreFiles;
    private final List externalsFiles;
    private final SortedSet changedPaths;
    private final TreeSource fromSource;
    private final TreeSource toSource;
    private final Monitor monitor;
    /**
     * Diff paths opened or added as directories and not yet closed; leaveEntry closes only these.
     */
    private final Set<String> openDirectories = new HashSet<String>();
    /**
     * The path whose subtree is being skipped, or null; set by enterEntry and cleared only when
     * the walk leaves that same path.
     */
    private String skippedPath;
    /**
     * Set by deletes, adds, property changes and file edits; an openDir alone leaves it false.
     */
    private boolean changes;

    public PropertyMap(MibeLioRepository repo, BranchRef branch, DeltaEditor editor, String pathFrom, String pathTo,
            long baseRevision, long explicitRevision, HashMap copies, PathSpec pathSpec, Ancestor target, PathFilter pathFilter,
            List attributeFiles, List ignoreFiles, List externalsFiles, SortedSet changedPaths, TreeSource fromSource,
            TreeSource toSource, Monitor monitor) {
        this.repo = repo;
        this.branch = branch;
        this.editor = editor;
        this.basePath = pathFrom;
        // Copy sources are joined to pathTo, falling back to pathFrom when pathTo is null.
        this.copyBasePath = pathTo == null ? pathFrom : pathTo;
        // -1 means no explicit revision, so (baseRevision 12, explicitRevision -1) gives 12 and
        // (12, 15) gives 15.
        this.revision = explicitRevision == -1 ? baseRevision : explicitRevision;
        this.copies = copies;
        this.pathSpec = pathSpec;
        this.target = target;
        this.pathFilter = pathFilter;
        this.attributeFiles = attributeFiles;
        this.ignoreFiles = ignoreFiles;
        this.externalsFiles = externalsFiles;
        this.changedPaths = changedPaths;
        this.fromSource = fromSource;
        this.toSource = toSource;
        this.monitor = monitor;
    }

    public boolean hasChanges() {
        return changes;
    }

    /**
     * Drops what the sources read.
     */
    public void release() {
        fromSource.reset();
        toSource.reset();
    }

    public void enterEntry(ChangeContext context) {
        String path = context.getPath();
        // Inside a skipped subtree nothing is sent; leaveEntry lifts the skip when the skipped
        // path itself is left.
        if (skippedPath != null) {
            return;
        }
        SvnConfigView before = context.getEntry(0);
        SvnConfigView after = context.getEntry(1);
        // A removed directory still counts as a directory: the new side reports isEnabled and the
        // old side was a tree.
        boolean directory = after.getState() == NodeType.TREE || (after.isEnabled() && before.getState() == NodeType.TREE);
        // Paths the filter refuses, or that the path spec matches, are skipped together with
        // everything below them.
        if (!pathFilter.accepts(path) || pathSpec.matches(target, path, !directory)) {
            skippedPath = path;
            return;
        }
        String fullPath = PathUtil.join(basePath, path);
        String copySource = (String) copies.get(path);
        // A new side with isEnabled set ends the path here: it is deleted when the old side lacked
        // that flag, and its subtree is skipped because the delete covers it.
        if (after.isEnabled()) {
            if (!before.isEnabled()) {
                editor.deleteEntry(fullPath, revision);
                changes = true;
            }
            skippedPath = path;
            return;
        }
        // A change of kind with no copy source, such as a file becoming a directory, is sent as a
        // delete followed by an add of the new kind.
        boolean replaced = !before.isEnabled() && copySource == null
                && before.getState().getKind() != after.getState().getKind();
        if (replaced) {
            editor.deleteEntry(fullPath, revision);
        }
        String copyPath = copySource == null ? null : PathUtil.join(copyBasePath, copySource);
        // A copy is taken from the same revision the edit is based on; -1 means no history.
        long copyRevision = copySource == null ? -1 : revision;
        boolean added = before.isEnabled() || replaced || copySource != null;
        // A plain add has no base, so all its properties and its whole text are sent; a copy or an
        // existing path is compared with the old side.
        SvnConfigView base = added && copySource == null ? null : before;
        if (after.getState() == NodeType.TREE) {
            if (added) {
                editor.addDir(fullPath, copyPath, copyRevision);
                changes = true;
            } else {
                editor.openDir(fullPath, revision);
            }
            // Kept open until leaveEntry for this path so child entries nest inside it;
            // changeDirProperty takes no path and applies to the directory just added or opened.
            openDirectories.add(path);
            for (Map.Entry<String, SVNPropertyValue> property : changedProperties(base, after).entrySet()) {
                editor.changeDirProperty(property.getKey(), property.getValue());
                changes = true;
            }
            return;
        }
        // Text counts as changed when there is no base or the blob ids differ.
        boolean textChanged = base == null || !java.util.Objects.equals(base.getCommit(), after.getCommit());
        Map<String, SVNPropertyValue> properties = changedProperties(base, after);
        // An existing file with the same blob and the same properties sends nothing and leaves
        // changes unset.
        if (!added && !textChanged && properties.isEmpty()) {
            return;
        }
        if (added) {
            editor.addFile(fullPath, copyPath, copyRevision);
        } else {
            editor.openFile(fullPath, revision);
        }
        changes = true;
        for (Map.Entry<String, SVNPropertyValue> property : properties.entrySet()) {
            editor.changeFileProperty(fullPath, property.getKey(), property.getValue());
        }
        String checksum = null;
        if (textChanged) {
            byte[] text = repo.readBlob(after.getCommit());
            // An svn:special file is sent in SVN's symlink form, "link " followed by the target
            // read from the blob.
            if (after.getProperties().containsKey("svn:special")) {
                text = ("link " + new String(text, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            }
            // The text is written whole through one window sized to text.length, with no base
            // checksum.
            editor.applyTextDelta(fullPath, null);
            OutputStream out = editor.textDeltaChunk(fullPath, new SVNDiffWindow(text.length));
            try {
                out.write(text);
            } catch (IOException e) {
                throw AppException.wrap(e);
            }
            editor.textDeltaEnd(fullPath);
            // The MD5 of the bytes actually sent, symlink prefix included, goes to closeFile; it
            // stays null when only properties changed.
            checksum = md5(text);
        }
        editor.closeFile(fullPath, checksum);
    }

    public void leaveEntry(ChangeContext context) {
        String path = context.getPath();
        // Leaving the skipped path ends the skip; a directory is closed only if it was opened and
        // no skip is active, so closes come in reverse order of opens.
        if (path.equals(skippedPath)) {
            skippedPath = null;
        } else if (skippedPath == null && openDirectories.remove(path)) {
            editor.closeDir();
        }
    }

    /**
     * The properties of after that differ from those of before, and those before has alone, with
     * a null value. A null before gives all of after's.
     */
    private static Map<String, SVNPropertyValue> changedProperties(SvnConfigView before, SvnConfigView after) {
        // Sorted by name, so properties are always sent in a stable order.
        Map<String, SVNPropertyValue> changed = new java.util.TreeMap<String, SVNPropertyValue>();
        Map oldProperties = before == null ? SvnConfigView.EMPTY_PROPERTIES : before.getProperties();
        Map newProperties = after.getProperties();
        for (Object name : newProperties.keySet()) {
            // Values are compared by their string form, and a name missing before compares against
            // null; before {a=1, b=2} and after {a=1, c=3} give {b=null, c=3}.
            if (!java.util.Objects.equals(String.valueOf(newProperties.get(name)), oldProperties.containsKey(name) ? String.valueOf(oldProperties.get(name)) : null)) {
                changed.put((String) name, (SVNPropertyValue) newProperties.get(name));
            }
        }
        for (Object name : oldProperties.keySet()) {
            if (!newProperties.containsKey(name)) {
                changed.put((String) name, null);
            }
        }
        return changed;
    }

    public static String md5(byte[] text) {
        try {
            StringBuilder hex = new StringBuilder();
            // Each digest byte is masked to 0..255 and printed as two lowercase hex digits, so -1
            // becomes "ff" and the result is 32 characters long.
            for (byte b : MessageDigest.getInstance("MD5").digest(text)) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw AppException.wrap(e);
        }
    }
}
