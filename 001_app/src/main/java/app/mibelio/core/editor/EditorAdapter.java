/*
 * Forwards each editing call straight to the SVN library's ISVNEditor with the same arguments and
 * no path mapping, so any mapping has to happen in the editors in front of it. The library's
 * editor protocol applies to the calls that reach it. targetRevision and openRoot come first, and
 * each opened or added directory is closed by closeDir. Text deltas go between opening and closing
 * a file, and the edit ends with closeEdit or abortEdit.
 */
package app.mibelio.core.editor;

import java.io.OutputStream;

import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.io.ISVNEditor;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;

import app.svn.commit.AbstractEditor;

/**
 * The SVN library's commit editor as the innermost editor of a commit chain. The node events of a
 * fetch mean nothing to it.
 */
public class EditorAdapter extends AbstractEditor {

    private final ISVNEditor editor;

    public EditorAdapter(ISVNEditor editor) {
        this.editor = editor;
    }

    public void targetRevision(long revision) {
        editor.targetRevision(revision);
    }

    public void openRoot(long revision) {
        editor.openRoot(revision);
    }

    public void deleteEntry(String path, long revision) {
        editor.deleteEntry(path, revision);
    }

    public void absentDir(String path) {
        editor.absentDir(path);
    }

    public void absentFile(String path) {
        editor.absentFile(path);
    }

    public void addDir(String path, String copyFromPath, long copyFromRevision) {
        editor.addDir(path, copyFromPath, copyFromRevision);
    }

    public void openDir(String path, long revision) {
        editor.openDir(path, revision);
    }

    public void changeDirProperty(String name, SVNPropertyValue value) {
        editor.changeDirProperty(name, value);
    }

    public void closeDir() {
        editor.closeDir();
    }

    public void addFile(String path, String copyFromPath, long copyFromRevision) {
        editor.addFile(path, copyFromPath, copyFromRevision);
    }

    public void openFile(String path, long revision) {
        editor.openFile(path, revision);
    }

    public void changeFileProperty(String path, String name, SVNPropertyValue value) {
        editor.changeFileProperty(path, name, value);
    }

    public void closeFile(String path, String textChecksum) {
        editor.closeFile(path, textChecksum);
    }

    /**
     * The commit info returned by the library is passed back up the chain unchanged.
     */
    public SVNCommitInfo closeEdit() {
        return editor.closeEdit();
    }

    public void abortEdit() {
        editor.abortEdit();
    }

    public void applyTextDelta(String path, String baseChecksum) {
        editor.applyTextDelta(path, baseChecksum);
    }

    /**
     * The library's stream for this chunk goes back to the caller, which writes into it.
     */
    public OutputStream textDeltaChunk(String path, SVNDiffWindow diffWindow) {
        return editor.textDeltaChunk(path, diffWindow);
    }

    public void textDeltaEnd(String path) {
        editor.textDeltaEnd(path);
    }
}
