/*
 * Change listener whose eight before and after callbacks, for deleting entries, adding
 * directories, opening directories and opening entries, all have empty bodies.
 */
package app.commit;

import app.svn.commit.DeltaEditor;

class NoOpChangeListener implements ChangeListener {
    public void beforeDeleteEntry(DeltaEditor callback, String fullPath) {

    }

    public void afterDeleteEntry(DeltaEditor callback, String fullPath) {

    }

    public void beforeAddDir(DeltaEditor callback, String fullPath) {

    }

    public void afterAddDir(DeltaEditor callback, String fullPath) {

    }

    public void beforeOpenDir(DeltaEditor callback, String fullPath) {

    }

    public void afterOpenDir(DeltaEditor callback, String fullPath) {

    }

    public void beforeOpen(DeltaEditor callback, String fullPath) {

    }

    public void afterOpen(DeltaEditor callback, String fullPath) {

    }
}
