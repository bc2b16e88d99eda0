package app.mibelio.core.editor;

import java.util.HashSet;
import java.util.Set;

import app.mibelio.core.PathUtil;
import app.svn.commit.DeltaEditor;

/**
 * Knows which directories the commit creates and which paths it deletes: a directory to create is
 * added when it is opened, and a path is deleted once, even when a deletion reaches it again
 * through a deleted parent. Paths are those of the session's location; with fromRoot they are
 * taken relative to the root path instead.
 */
public class ChangeTracker extends ForwardingEditor {

    private final Set<String> createdPaths = new HashSet<String>();
    private final Set<String> deletedPaths = new HashSet<String>();
    private final Set<String> deleted = new HashSet<String>();
    private boolean fromRoot;
    private String rootPath;
    private String targetPath;

    public ChangeTracker(DeltaEditor editor) {
        super(editor);
    }

    public void setFromRoot(boolean fromRoot) {
        this.fromRoot = fromRoot;
    }

    public void setRootPath(String rootPath) {
        this.rootPath = rootPath;
    }

    public void setTargetPath(String targetPath) {
        this.targetPath = targetPath;
    }

    public void addCreatedPath(String path) {
        createdPaths.add(path);
    }

    public void addDeletedPath(String path) {
        deletedPaths.add(path);
    }

    public String getTargetPath() {
        return targetPath;
    }

    public void openDir(String path, long revision) {
        if (createdPaths.contains(key(path))) {
            super.addDir(path, null, -1);
        } else {
            super.openDir(path, revision);
        }
    }

    public void deleteEntry(String path, long revision) {
        for (String done : deleted) {
            if (PathUtil.isPrefix(key(path), done, false)) {
                return;
            }
        }
        if (deletedPaths.contains(key(path))) {
            deleted.add(key(path));
        }
        super.deleteEntry(path, revision);
    }

    private String key(String path) {
        return fromRoot && rootPath != null ? PathUtil.join(rootPath, path) : path;
    }
}
