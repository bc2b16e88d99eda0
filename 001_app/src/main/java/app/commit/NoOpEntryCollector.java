/*
 * Update handler whose onUpdate ignores every argument and records nothing.
 */
package app.commit;

class NoOpEntryCollector implements UpdateHandler {
    public void onUpdate(TransportType type, RefName path, Revision revision, long revNum, boolean zero, Ancestor ancestor, long revId, boolean root, boolean dir) {

    }
}
