package app.commit;

import app.svn.commit.DeltaEditor;

/**
 * Every callback ignores its arguments, for callers that need a ChangeListener but no reaction to
 * any change.
 */
class NoOpChangeListener implements ChangeListener {
    public void onAdded(DeltaEditor callback, String fullPath) {

    }

    public void onDeleted(DeltaEditor callback, String fullPath) {

    }

    public void onModified(DeltaEditor callback, String fullPath) {

    }

    public void onReplaced(DeltaEditor callback, String fullPath) {

    }

    public void onLocked(DeltaEditor callback, String fullPath) {

    }

    public void onUnlocked(DeltaEditor callback, String fullPath) {

    }

    public void onMissing(DeltaEditor callback, String fullPath) {

    }

    public void onSkipped(DeltaEditor callback, String fullPath) {

    }
}
