package app.commit;

import app.svn.commit.DeltaEditor;

/**
 * Told before and after a commit editor deletes, adds or opens a directory, and before and after
 * it opens a node it tracks.
 */
public interface ChangeListener {

    ChangeListener NONE = new NoOpChangeListener();

    void beforeDeleteEntry(DeltaEditor editor, String path);

    void afterDeleteEntry(DeltaEditor editor, String path);

    void beforeAddDir(DeltaEditor editor, String path);

    void afterAddDir(DeltaEditor editor, String path);

    void beforeOpenDir(DeltaEditor editor, String path);

    void afterOpenDir(DeltaEditor editor, String path);

    void beforeOpen(DeltaEditor editor, String path);

    void afterOpen(DeltaEditor editor, String path);
}
