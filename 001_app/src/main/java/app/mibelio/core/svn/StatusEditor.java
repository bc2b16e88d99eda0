package app.mibelio.core.svn;

import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.jgit.treewalk.TreeWalk;
import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.io.ISVNEditor;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;

import app.commit.RefName;
import app.commit.Revision;
import app.mibelio.core.AppLogger;
import app.mibelio.core.MibeLioRepository;
import app.mibelio.core.PropertyMap;

import lombok.SneakyThrows;

/**
 * Receives the SVN tree of a status report (sent in full) and, when the edit closes, compares it
 * with the tree of the HEAD commit, logging one line per path that differs: "A" for a path only in
 * Git, "D" for one only in SVN, "M" for a file in both with another text (by MD5). Directories
 * count on each side by the files below them, as Git keeps no empty ones.
 */
public class StatusEditor implements ISVNEditor {

    private final MibeLioRepository repo;
    /** The SVN files with their MD5 checksums, and the directories above them with an empty one. */
    private final Map<String, String> svn = new HashMap<String, String>();

    public StatusEditor(MibeLioRepository repo) {
        this.repo = repo;
    }

    private static void put(Map<String, String> tree, String path, String checksum) {
        tree.put(path, checksum);
        for (int slash = path.lastIndexOf('/'); slash > 0; slash = path.lastIndexOf('/', slash - 1)) {
            tree.put(path.substring(0, slash), "");
        }
    }

    public void targetRevision(long revision) {
    }

    public void openRoot(long revision) {
    }

    public void deleteEntry(String path, long revision) {
        svn.keySet().removeIf(known -> known.equals(path) || known.startsWith(path + "/"));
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

    public void changeFileProperty(String path, String propertyName, SVNPropertyValue propertyValue) {
    }

    public void applyTextDelta(String path, String baseChecksum) {
    }

    public OutputStream textDeltaChunk(String path, SVNDiffWindow diffWindow) {
        return OutputStream.nullOutputStream();
    }

    public void textDeltaEnd(String path) {
    }

    public void closeFile(String path, String textChecksum) {
        put(svn, path, textChecksum);
    }

    @SneakyThrows
    public SVNCommitInfo closeEdit() {
        Map<String, String> git = new HashMap<String, String>();
        TreeWalk walk = new TreeWalk(repo.getRepository());
        try {
            walk.addTree(Revision.unwrap(repo.treeOf(repo.getObjectIdOrFail(RefName.HEAD))));
            walk.setRecursive(true);
            while (walk.next()) {
                put(git, walk.getPathString(), PropertyMap.md5(repo.readBlob(Revision.wrap(walk.getObjectId(0)))));
            }
        } finally {
            walk.release();
        }
        Map<String, Character> changes = new TreeMap<String, Character>();
        for (Map.Entry<String, String> path : git.entrySet()) {
            if (!svn.containsKey(path.getKey())) {
                changes.put(path.getKey(), 'A');
            } else if (!path.getValue().equals(svn.get(path.getKey()))) {
                changes.put(path.getKey(), 'M');
            }
        }
        for (String path : svn.keySet()) {
            if (!git.containsKey(path)) {
                changes.put(path, 'D');
            }
        }
        for (Map.Entry<String, Character> change : changes.entrySet()) {
            AppLogger.get().info(change.getValue() + " " + change.getKey());
        }
        AppLogger.get().info("Status of " + repo.getLocation().getRoot() + ": " + changes.size() + " changed paths");
        return null;
    }

    public void abortEdit() {
        svn.clear();
    }
}
