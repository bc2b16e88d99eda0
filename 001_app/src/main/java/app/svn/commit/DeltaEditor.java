package app.svn.commit;

import app.commit.Ancestor;

import java.io.OutputStream;

import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;

/**
 * Receives the changes of an SVN edit, path by path, and the opening and closing of the branch
 * nodes (layout entries) that the paths belong to.
 */
public interface DeltaEditor {

    void targetRevision(long revision);

    void openRoot(long revision);

    void deleteEntry(String path, long revision);

    void absentDir(String path);

    void absentFile(String path);

    void addDir(String path, String copyFromPath, long copyFromRevision);

    void openDir(String path, long revision);

    void changeDirProperty(String name, SVNPropertyValue value);

    void closeDir();

    void addFile(String path, String copyFromPath, long copyFromRevision);

    void openFile(String path, long revision);

    void changeFileProperty(String path, String name, SVNPropertyValue value);

    void closeFile(String path, String textChecksum);

    SVNCommitInfo closeEdit();

    void abortEdit();

    void applyTextDelta(String path, String baseChecksum);

    OutputStream textDeltaChunk(String path, SVNDiffWindow diffWindow);

    void textDeltaEnd(String path);

    /**
     * Opens a branch node that is new in this edit, as a copy of copyPath@copyRevision when the
     * path is not null.
     */
    void openCopiedNode(Ancestor node, String copyPath, long copyRevision);

    /**
     * Opens an existing branch node.
     */
    void openNode(Ancestor node, long revision);

    /**
     * Closes the open node.
     */
    void resetNode();

    /**
     * The whole branch node is deleted.
     */
    void deleteNode(Ancestor node);

    /**
     * Ends the edits of one fetch.
     */
    void finishEdit();

    /**
     * The same event as openCopiedNode.
     */
    default void addEntry(Ancestor node, String copyPath, long copyRevision) {
        openCopiedNode(node, copyPath, copyRevision);
    }

    /**
     * The same event as openNode.
     */
    default void openEntry(Ancestor node, long revision) {
        openNode(node, revision);
    }

    /**
     * The same event as deleteNode.
     */
    default void deleteBranch(Ancestor node) {
        deleteNode(node);
    }
}
