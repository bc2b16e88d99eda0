/*
 * Logs the delete, add and file-modify calls of a commit and then forwards them unchanged. The
 * other calls pass through ForwardingEditor with no log line. Its next editor is an EditorAdapter,
 * so it sits just in front of the SVN library's editor.
 */
package app.mibelio.core.editor;

import app.mibelio.core.AppLogger;

/**
 * Logs, at debug level, each change the commit chain sends to the SVN editor.
 */
public class DeltaAdapter extends ForwardingEditor {

    private final AppLogger logger;

    public DeltaAdapter(EditorAdapter editor, AppLogger logger) {
        super(editor);
        this.logger = logger;
    }

    public void deleteEntry(String path, long revision) {
        logger.debug("commit: delete " + path + "@" + revision);
        super.deleteEntry(path, revision);
    }

    public void addDir(String path, String copyFromPath, long copyFromRevision) {
        // A copy gets its source appended, e.g. "commit: add directory branches/b from trunk@12";
        // without a copy source the line ends at the path.
        logger.debug("commit: add directory " + path + (copyFromPath == null ? "" : " from " + copyFromPath + "@" + copyFromRevision));
        super.addDir(path, copyFromPath, copyFromRevision);
    }

    public void addFile(String path, String copyFromPath, long copyFromRevision) {
        logger.debug("commit: add file " + path + (copyFromPath == null ? "" : " from " + copyFromPath + "@" + copyFromRevision));
        super.addFile(path, copyFromPath, copyFromRevision);
    }

    public void openFile(String path, long revision) {
        logger.debug("commit: modify file " + path + "@" + revision);
        super.openFile(path, revision);
    }
}
