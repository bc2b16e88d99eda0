package app.svn.commit;

import app.commit.Ancestor;
import app.commit.Revision;
import app.commit.SvnConfigView;
import app.mibelio.core.notify.ChangeNotifier;

import java.io.InputStream;

import org.tmatesoft.svn.core.SVNPropertyValue;

/**
 * Builds the Git tree of the open branch node from path-wise changes. Paths are entered one name
 * at a time and left with closeEntries (or abortEntries, which removes what is there).
 */
public interface EditorHandler {

    /**
     * Starts the tree of node from the tree of path@atRevision, or from an empty tree when path is
     * null. A negative atRevision means the current head of path's branch.
     */
    void openCopiedNodeAt(Ancestor node, long revision, String path, long atRevision);

    /**
     * Enters a directory or a file.
     */
    void applyChange(String name, boolean isDir, boolean last);

    /**
     * Leaves the entry entered last.
     */
    void closeEntries();

    /**
     * Enters an entry that is about to be removed.
     */
    void applyChangeRange(String name, boolean isEntry, boolean isRequired);

    /**
     * Removes the entry entered last, with everything below it, and leaves it.
     */
    void abortEntries();

    /**
     * Enters prefix below the current path, without a matching close.
     */
    void selectPath(String prefix);

    void applyContent(Revision content);

    void applyBytes(byte[] buffer, int offset, int length);

    void applyStream(InputStream stream, long length);

    /**
     * The content of the current file, or null.
     */
    Revision currentContent();

    boolean hasContent();

    /**
     * Gives every file entered so far without content an empty content.
     */
    void flushEntries();

    void setRecurse(boolean recurse);

    boolean isRootPath();

    void applyTargets(SvnConfigView config);

    void applyPropertyChange(boolean isDir, String path, String property, String value);

    void setFileProperty(String name, SVNPropertyValue value);

    void setDirProperty(String name, SVNPropertyValue value);

    /**
     * Drops the changes made since the node was opened.
     */
    void resetEntries();

    EditorStatus getStatus();

    void setDryRunMode(boolean dryRun);

    void setEnabled(boolean enabled);

    void setNotifier(ChangeNotifier notifier);

    /**
     * Writes the tree of the open node.
     */
    void complete();

    /**
     * The tree written by complete.
     */
    Revision getTree();

    /**
     * Ends the edits of one fetch.
     */
    void finishEdit();
}
