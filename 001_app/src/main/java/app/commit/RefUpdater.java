/*
 * Receives a revision with its branch binding and revision number. DEFAULT_UPDATER holds a
 * NoOpCommitHandler.
 */
package app.commit;

public interface RefUpdater {

	final RefUpdater DEFAULT_UPDATER = new NoOpCommitHandler();

	void update(Revision revision, Ancestor binding, long revisionNumber);
}
