/*
 * Wraps another delta editor and forwards a call only when it belongs to an accepted path, so that
 * every later call matches the choice made when its directory or file was opened or added.
 * Directory calls are gated by a depth counter, and file calls by a set of skipped file paths.
 * Deletions must pass both the counter and the path test. The root is never filtered.
 */
package app.mibelio.core.editor;

import java.util.Set;

import app.commit.SvnUrl;
import app.mibelio.core.BranchRef;
import app.mibelio.core.PathUtil;
import app.svn.commit.DeltaEditor;

/**
 * Passes on only the changes on the given paths: those at, above or below one of them. A
 * directory left out is left out with all below it.
 */
public class SubtreeFilterEditor extends ForwardingEditor {

    private final long baseRevision;
    private final Set paths;
    private final BranchRef branch;
    private final SvnUrl url;
    private final boolean fromRoot;
    /**
     * How many directories deep the drive is inside a skipped directory; 0 means calls are
     * forwarded. Say openDir of a rejected path makes it 1 and an addDir under it makes 2: the two
     * matching closeDir calls bring it back to 0 with nothing forwarded.
     */
    private int skippedDepth;
    /**
     * Holds only files currently open and skipped, because closeFile removes each one.
     */
    private final Set<String> skippedFiles = new java.util.HashSet<String>();

    public SubtreeFilterEditor(DeltaEditor editor, long baseRevision, Set paths, BranchRef branch, SvnUrl url, boolean fromRoot) {
        super(editor);
        this.baseRevision = baseRevision;
        this.paths = paths;
        this.branch = branch;
        this.url = url;
        this.fromRoot = fromRoot;
    }

    /**
     * With an empty path set this is false for every path, so every top-level entry is skipped.
     */
    private boolean accepts(String path) {
        for (Object candidate : paths) {
            if (PathUtil.isRelated(path, (String) candidate, false)) {
                return true;
            }
        }
        return false;
    }

    public void deleteEntry(String path, long revision) {
        if (skippedDepth == 0 && accepts(path)) {
            super.deleteEntry(path, revision);
        }
    }

    public void addDir(String path, String copyFromPath, long copyFromRevision) {
        // Once inside a skipped directory, every child directory is skipped without testing its
        // path, so the counter stays paired with closeDir.
        if (skippedDepth > 0 || !accepts(path)) {
            skippedDepth++;
        } else {
            super.addDir(path, copyFromPath, copyFromRevision);
        }
    }

    public void openDir(String path, long revision) {
        if (skippedDepth > 0 || !accepts(path)) {
            skippedDepth++;
        } else {
            super.openDir(path, revision);
        }
    }

    /**
     * Applies to the directory opened last, so it is forwarded exactly when that directory was.
     */
    public void changeDirProperty(String name, org.tmatesoft.svn.core.SVNPropertyValue value) {
        if (skippedDepth == 0) {
            super.changeDirProperty(name, value);
        }
    }

    public void closeDir() {
        if (skippedDepth > 0) {
            skippedDepth--;
        } else {
            super.closeDir();
        }
    }

    public void addFile(String path, String copyFromPath, long copyFromRevision) {
        if (skippedDepth == 0 && accepts(path)) {
            super.addFile(path, copyFromPath, copyFromRevision);
        } else {
            skippedFiles.add(path);
        }
    }

    public void openFile(String path, long revision) {
        if (skippedDepth == 0 && accepts(path)) {
            super.openFile(path, revision);
        } else {
            skippedFiles.add(path);
        }
    }

    public void changeFileProperty(String path, String name, org.tmatesoft.svn.core.SVNPropertyValue value) {
        if (!skippedFiles.contains(path)) {
            super.changeFileProperty(path, name, value);
        }
    }

    public void applyTextDelta(String path, String baseChecksum) {
        if (!skippedFiles.contains(path)) {
            super.applyTextDelta(path, baseChecksum);
        }
    }

    public java.io.OutputStream textDeltaChunk(String path, org.tmatesoft.svn.core.io.diff.SVNDiffWindow window) {
        // The delta bytes of a skipped file are written into a stream that discards them.
        return skippedFiles.contains(path) ? java.io.OutputStream.nullOutputStream() : super.textDeltaChunk(path, window);
    }

    public void textDeltaEnd(String path) {
        if (!skippedFiles.contains(path)) {
            super.textDeltaEnd(path);
        }
    }

    public void closeFile(String path, String textChecksum) {
        // The removal both tells whether the file was skipped and forgets it.
        if (!skippedFiles.remove(path)) {
            super.closeFile(path, textChecksum);
        }
    }
}
