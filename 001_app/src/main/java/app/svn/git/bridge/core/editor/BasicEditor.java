/*
 * Builds the Git tree of one branch node for one revision. openCopiedNodeAt clears the state and,
 * unless whole nodes are sent, loads the files of the copy source's commit into a sorted map of
 * node-relative path to blob id and mode, then keeps a copy as the base. Entries are entered by
 * pushing onto a path stack and a parallel directory-flag stack, and left by closeEntries or
 * abortEntries; content and property calls act on the top path. complete turns the map into an
 * in-core index and tree, and appends changes in empty directories to the node's log file, while
 * finishEdit clears the maps and stacks.
 */
package app.svn.git.bridge.core.editor;

import app.commit.Ancestor;
import app.commit.Revision;
import app.commit.SvnConfigView;
import app.mibelio.core.AppLogger;
import app.mibelio.core.BranchRef;
import app.mibelio.core.FileUtils;
import app.mibelio.core.UpdateMode;
import app.mibelio.core.MibeLioRepository;
import app.mibelio.core.PathUtil;
import app.mibelio.core.filter.FilterSet;
import app.mibelio.core.notify.ChangeNotifier;
import app.mibelio.errors.AppException;
import app.svn.commit.EditorHandler;
import app.svn.commit.EditorStatus;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.TreeMap;

import org.eclipse.jgit.dircache.DirCache;
import org.eclipse.jgit.dircache.DirCacheBuilder;
import org.eclipse.jgit.dircache.DirCacheEntry;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.tmatesoft.svn.core.SVNPropertyValue;

/**
 * Builds the Git tree of one branch node for one revision: starts from the tree it was copied
 * from or had before, applies the received changes, and writes the tree on complete.
 */
public class BasicEditor implements EditorHandler {

    /**
     * Marker pushed for entries this builder leaves alone; any entry entered below it inherits the
     * marker, so content, close and abort do nothing for that whole subtree.
     */
    private static final String PLACEHOLDER = "\0";

    private final MibeLioRepository repo;
    private final BranchRef branch;
    /**
     * Node-relative file path mapped to {blob ObjectId, FileMode}; directories have no key, since
     * only files reach the tree.
     */
    private final Map<String, Object[]> files = new TreeMap<String, Object[]>();
    /**
     * Copy of files taken right after the node is opened, restored by resetEntries.
     */
    private final Map<String, Object[]> base = new TreeMap<String, Object[]>();
    /**
     * Pushed and popped together with dirs, so the top of both always describes the current entry.
     */
    private final Deque<String> paths = new ArrayDeque<String>();
    private final Deque<Boolean> dirs = new ArrayDeque<Boolean>();
    /**
     * Every real directory entered, the candidates for the list of empty directories.
     */
    private final Set<String> enteredDirs = new TreeSet<String>();
    /**
     * Paths removed by abortEntries; no directory at or below one of them is recorded as empty.
     */
    private final Set<String> removed = new TreeSet<String>();
    private long revision;
    private ChangeNotifier notifier = ChangeNotifier.DEFAULT;
    private Ancestor node;
    private Revision tree;
    private boolean wholeNodes;
    private boolean recurse = true;
    /**
     * Counts content, mode and removal changes since the node was opened or reset.
     */
    private int changes;

    public BasicEditor(MibeLioRepository repo, BranchRef branch, boolean fetchProperties, boolean fetchContents,
            boolean fetchDeletions, boolean fetchFullHistory, FilterSet.EntryOptions options) {
        this.repo = repo;
        this.branch = branch;
    }

    public void openCopiedNodeAt(Ancestor node, long revision, String path, long atRevision) {
        this.node = node;
        this.revision = revision;
        enteredDirs.clear();
        removed.clear();
        files.clear();
        paths.clear();
        dirs.clear();
        tree = null;
        changes = 0;
        // With wholeNodes set the update sends each node in full, so the tree starts empty.
        if (path != null && !wholeNodes) {
            load(path, atRevision);
        }
        // The base is taken after loading, so resetEntries returns to the loaded tree rather than
        // to an empty one.
        base.clear();
        base.putAll(files);
    }

    private void load(String path, long atRevision) {
        // A copy source that the filter maps to no branch leaves the tree empty.
        Ancestor source = branch.getInfo().getFilter().find(path);
        if (source == null) {
            return;
        }
        // A negative atRevision takes the branch's current head; otherwise the commit recorded for
        // that revision.
        Revision commit = atRevision < 0 ? repo.getObjectId(source.getRef())
                : branch.getLookup(source.getRef()).findAt(atRevision);
        if (commit == null) {
            return;
        }
        String prefix = source.relativize(path);
        RevWalk walk = new RevWalk(repo.getRepository());
        TreeWalk treeWalk = new TreeWalk(repo.getRepository());
        try {
            treeWalk.addTree(walk.parseCommit(commit.getId()).getTree());
            // A recursive walk yields only file entries, matching the file-only keys of the map.
            treeWalk.setRecursive(true);
            while (treeWalk.next()) {
                String file = treeWalk.getPathString();
                // With prefix "lib", "lib/a.c" is kept as "a.c", while "libx/b" fails the "lib/"
                // test and is skipped.
                if (prefix.isEmpty() || file.startsWith(prefix + "/")) {
                    files.put(prefix.isEmpty() ? file : file.substring(prefix.length() + 1),
                            new Object[] {treeWalk.getObjectId(0), treeWalk.getFileMode(0)});
                }
            }
        } catch (IOException e) {
            throw AppException.wrap(e);
        } finally {
            treeWalk.release();
            walk.release();
        }
    }

    private String current() {
        return paths.isEmpty() ? "" : paths.peek();
    }

    private void enter(String name, boolean isDir) {
        String parent = current();
        // The child path joins the parent and name; below the marker the marker is pushed again.
        paths.push(PLACEHOLDER.equals(parent) ? PLACEHOLDER : PathUtil.join(parent, name));
        dirs.push(isDir);
        if (isDir && !PLACEHOLDER.equals(paths.peek())) {
            enteredDirs.add(paths.peek());
        }
    }

    public void applyChange(String name, boolean isDir, boolean last) {
        enter(name, isDir);
    }

    public void closeEntries() {
        String path = paths.pop();
        boolean dir = dirs.pop();
        // A file closed without content gets an empty blob so it still appears in the tree;
        // directories leave nothing.
        if (!dir && !PLACEHOLDER.equals(path) && !files.containsKey(path)) {
            files.put(path, new Object[] {repo.writeBlob(new byte[0]).getId(), FileMode.REGULAR_FILE});
        }
    }

    public void applyChangeRange(String name, boolean isEntry, boolean isRequired) {
        // The entry is pushed as a directory, so closing it never creates an empty blob.
        enter(name, true);
    }

    public void abortEntries() {
        String path = paths.pop();
        dirs.pop();
        if (PLACEHOLDER.equals(path)) {
            return;
        }
        files.remove(path);
        removed.add(path);
        if (recurse) {
            // Removing "src" drops "src/a.c" but keeps "src2/b", as the test requires the trailing
            // slash.
            files.keySet().removeIf(file -> file.startsWith(path + "/"));
        }
        changes++;
    }

    public void selectPath(String prefix) {
        enter(prefix, false);
    }

    public void applyContent(Revision content) {
        String path = current();
        if (PLACEHOLDER.equals(path)) {
            return;
        }
        Object[] old = files.get(path);
        // An existing file keeps its mode, so an executable stays executable when its content
        // changes; a new file is regular.
        files.put(path, new Object[] {content.getId(), old == null ? FileMode.REGULAR_FILE : old[1]});
        changes++;
    }

    public void applyBytes(byte[] buffer, int offset, int length) {
        applyContent(repo.writeBlobRange(buffer, offset, length));
    }

    public void applyStream(InputStream stream, long length) {
        applyContent(repo.writeBlobStream(stream, length));
    }

    public Revision currentContent() {
        Object[] entry = files.get(current());
        return entry == null ? null : Revision.wrap((ObjectId) entry[0]);
    }

    public boolean hasContent() {
        // True as soon as any file exists, loaded or added.
        return !files.isEmpty();
    }

    /**
     * Enters an entry that this builder does not change, as a later revision of a glued batch
     * owns it.
     */
    public void flushEntries() {
        paths.push(PLACEHOLDER);
        dirs.push(true);
    }

    /**
     * Whether removing a path also removes what lies below it.
     */
    public void setRecurse(boolean recurse) {
        this.recurse = recurse;
    }

    public boolean isRootPath() {
        return current().isEmpty();
    }

    /**
     * Takes the content that the view gives for its path.
     */
    public void applyTargets(SvnConfigView config) {
        setMode(config.getPath(), FileMode.REGULAR_FILE);
    }

    public void applyPropertyChange(boolean isDir, String path, String property, String value) {
        // Only file properties the notifier counts as relevant change the mode; a null value
        // clears it back to regular.
        if (!isDir && notifier.isRelevant(property)) {
            setMode(path, modeFor(property, value != null));
        }
    }

    public void setFileProperty(String name, SVNPropertyValue value) {
        if (notifier.isRelevant(name)) {
            setMode(current(), modeFor(name, value != null));
        }
    }

    /**
     * Directory properties have no place in a Git tree.
     */
    public void setDirProperty(String name, SVNPropertyValue value) {
        AppLogger.get().debug("Directory property " + name + " of " + current() + " is not kept");
    }

    private static FileMode modeFor(String property, boolean set) {
        if (!set) {
            return FileMode.REGULAR_FILE;
        }
        // svn:special set gives a symbolic link; any other relevant property set gives an
        // executable file.
        return "svn:special".equals(property) ? FileMode.SYMLINK : FileMode.EXECUTABLE_FILE;
    }

    private void setMode(String path, FileMode mode) {
        Object[] entry = files.get(path);
        // A property on a path without content creates an empty blob so the mode has an entry to
        // sit on.
        files.put(path, new Object[] {entry == null ? repo.writeBlob(new byte[0]).getId() : entry[0], mode});
        changes++;
    }

    public void resetEntries() {
        // Only the files and the count go back; the path stacks and the entered and removed sets
        // stay as they are.
        files.clear();
        files.putAll(base);
        changes = 0;
    }

    public EditorStatus getStatus() {
        return new EditorStatus(node == null ? null : node.getPath(), changes);
    }

    /**
     * A first fetch step sends every node whole, so no earlier tree is loaded.
     */
    public void setDryRunMode(boolean dryRun) {
        // setDryRunMode and setEnabled write the same flag, so the later call decides.
        this.wholeNodes = dryRun;
    }

    public void setEnabled(boolean enabled) {
        this.wholeNodes = enabled;
    }

    public void setNotifier(ChangeNotifier notifier) {
        this.notifier = notifier;
    }

    public void complete() {
        DirCache index = DirCache.newInCore();
        DirCacheBuilder builder = index.builder();
        for (Map.Entry<String, Object[]> file : files.entrySet()) {
            ObjectId id = (ObjectId) file.getValue()[0];
            // Symbolic link blobs are rewritten to hold the target alone before entering the
            // index.
            if (file.getValue()[1] == FileMode.SYMLINK) {
                id = linkTarget(id);
            }
            DirCacheEntry entry = new DirCacheEntry(file.getKey());
            entry.setFileMode((FileMode) file.getValue()[1]);
            entry.setObjectId(id);
            builder.add(entry);
        }
        builder.finish();
        recordEmptyDirectories();
        ObjectInserter inserter = repo.getRepository().newObjectInserter();
        try {
            // writeTree builds the nested trees from the flat path entries; the inserter is
            // flushed so the objects are written.
            tree = Revision.wrap(index.writeTree(inserter));
            inserter.flush();
        } catch (IOException e) {
            throw AppException.wrap(e);
        } finally {
            inserter.release();
        }
    }

    /**
     * Keeps the node's directories that hold no file in its list of empty directories, which the
     * checkout reads to create them in the work tree.
     */
    private void recordEmptyDirectories() {
        // Without an open node there is no list to update.
        File list = node == null ? null : repo.getLocation().toFile(node.getLogFileName());
        if (list == null) {
            return;
        }
        Set<String> before = new TreeSet<String>();
        if (list.isFile()) {
            for (String path : UpdateMode.readPaths(list, Long.MAX_VALUE)) {
                before.add(node.relativize(path));
            }
        }
        Set<String> after = new TreeSet<String>(before);
        after.addAll(enteredDirs);
        // A directory stays only if its name is not empty, it lies under no removed path, and no
        // file lies below it; entering "doc" and "doc/img" with file "doc/img/a.png" keeps
        // neither.
        after.removeIf(dir -> dir.isEmpty() || isRemoved(dir) || files.keySet().stream().anyMatch(
                file -> file.startsWith(dir + "/")));
        StringBuilder lines = new StringBuilder();
        for (String dir : after) {
            // Only differences are appended: the revision and path for a directory that became
            // empty, and the revision with "-" before the path for one that no longer is.
            if (!before.contains(dir)) {
                lines.append(revision).append(' ').append(PathUtil.join(node.getPath(), dir)).append('\n');
            }
        }
        for (String dir : before) {
            if (!after.contains(dir)) {
                lines.append(revision).append(" -").append(PathUtil.join(node.getPath(), dir)).append('\n');
            }
        }
        if (lines.length() > 0) {
            FileUtils.mkdirs(list.getParentFile());
            try {
                // The file is appended to, so it accumulates these lines across revisions.
                Files.write(list.toPath(), lines.toString().getBytes(StandardCharsets.UTF_8),
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException e) {
                throw AppException.wrap(e);
            }
        }
    }

    private boolean isRemoved(String dir) {
        for (String path : removed) {
            if (PathUtil.isPrefix(dir, path, false)) {
                return true;
            }
        }
        return false;
    }

    /**
     * SVN keeps a symbolic link as a file "link target"; Git keeps the target alone.
     */
    private ObjectId linkTarget(ObjectId id) {
        String link = new String(repo.readBlob(Revision.wrap(id)), StandardCharsets.UTF_8);
        // A blob "link ../lib" becomes "../lib"; a blob without the "link " prefix is kept
        // unchanged.
        return link.startsWith("link ") ? repo.writeBlob(link.substring(5).getBytes(StandardCharsets.UTF_8)).getId()
                : id;
    }

    public Revision getTree() {
        return tree;
    }

    public void finishEdit() {
        // The tree is kept, so getTree still returns the last written tree; enteredDirs and
        // removed are cleared only when the next node opens.
        files.clear();
        base.clear();
        paths.clear();
        dirs.clear();
        node = null;
    }
}
