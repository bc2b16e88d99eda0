/*
 * Reports each add, delete and file change of a commit as a code and a path, "A", "D" or "M",
 * before forwarding the call. Directory opens, property changes and closes pass through silently.
 * The end-of-line check needs both option sets to have been given through the setters; until then
 * no warning is made.
 */
package app.mibelio.core.editor;

import app.commit.Options;
import app.mibelio.core.AppLogger;
import app.svn.commit.DeltaEditor;

/**
 * Reports each path the commit adds, modifies or deletes, at info level when verbose and debug
 * otherwise, and warns once when the commit translates contents other than the repository's
 * stored options say.
 */
public class NotifyingEditor extends ForwardingEditor {

    private final boolean verbose;
    private Options options;
    private Options editorOptions;
    private boolean warned;

    public NotifyingEditor(DeltaEditor editor, boolean verbose) {
        super(editor);
        this.verbose = verbose;
    }

    public void setOptions(Options options) {
        this.options = options;
    }

    public void setEditorOptions(Options editorOptions) {
        this.editorOptions = editorOptions;
    }

    public void deleteEntry(String path, long revision) {
        report("D", path);
        super.deleteEntry(path, revision);
    }

    public void addDir(String path, String copyFromPath, long copyFromRevision) {
        report("A", path);
        super.addDir(path, copyFromPath, copyFromRevision);
    }

    public void addFile(String path, String copyFromPath, long copyFromRevision) {
        report("A", path);
        super.addFile(path, copyFromPath, copyFromRevision);
    }

    public void openFile(String path, long revision) {
        report("M", path);
        super.openFile(path, revision);
    }

    private void report(String action, String path) {
        // Because of warned, the message appears at most once per editor, at the first reported
        // path after the two settings are found to differ.
        if (!warned && options != null && editorOptions != null && options.isEolStyle() != editorOptions.isEolStyle()) {
            warned = true;
            AppLogger.get().info("End-of-line translation differs from the repository's settings for this commit");
        }
        // For example, addFile of "trunk/a.txt" logs "A trunk/a.txt", and a copied file is
        // reported as "A" too.
        if (verbose) {
            AppLogger.get().info(action + " " + path);
        } else {
            AppLogger.get().debug(action + " " + path);
        }
    }
}
