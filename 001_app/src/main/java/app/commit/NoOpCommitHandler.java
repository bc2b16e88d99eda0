/*
 * RefUpdater whose update ignores all its arguments and does nothing.
 */
package app.commit;

class NoOpCommitHandler implements RefUpdater {
	public void update(Revision revision, Ancestor binding, long revisionNumber) {

	}
}
