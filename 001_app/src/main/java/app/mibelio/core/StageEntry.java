/*
 * Fills the index entry for one path with a blob id written beforehand, so the file is not hashed
 * again. The mode is executable only when the file system supports the execute bit and the file
 * has it. The length comes from the caller and the timestamp from the file.
 */
package app.mibelio.core;

import java.io.File;

import org.eclipse.jgit.dircache.DirCacheEditor;
import org.eclipse.jgit.dircache.DirCacheEntry;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.util.FS;

import app.commit.Revision;

/**
 * Puts a work-tree file into the index with a blob already written for it.
 */
class StageEntry extends DirCacheEditor.PathEdit {

    private final long size;
    private final File file;
    private final Revision blob;

    StageEntry(String path, long size, File file, Revision blob) {
        super(path);
        this.size = size;
        this.file = file;
        this.blob = blob;
    }

    @Override
    public void apply(DirCacheEntry entry) {
        boolean executable = FS.DETECTED.supportsExecute() && FS.DETECTED.canExecute(file);
        entry.setFileMode(executable ? FileMode.EXECUTABLE_FILE : FileMode.REGULAR_FILE);
        entry.setLength(size);
        entry.setLastModified(file.lastModified());
        entry.setObjectId(blob.getId());
    }
}
