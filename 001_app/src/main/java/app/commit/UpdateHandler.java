/*
 * Receives one notification per update with ref, commit and revision details; NOOP is a shared
 * default.
 */
package app.commit;

public interface UpdateHandler {

	public static final UpdateHandler NOOP = new NoOpEntryCollector();

	public void onUpdate(
			TransportType remote,
			RefName ref,
			Revision commit,
			long localCommits,
			boolean zero,
			Ancestor binding,
			long revision,
			boolean root,
			boolean dir);
}
