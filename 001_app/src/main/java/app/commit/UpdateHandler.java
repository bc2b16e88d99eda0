package app.commit;

public interface UpdateHandler {

	/**
	 * Shared instance for callers that do not act on update events.
	 */
	public static final UpdateHandler NOOP = new NoOpEntryCollector();

	public void onUpdate(
			TransportType path,
			RefName action,
			Revision kind,
			long revision,
			boolean propertiesModified,
			Ancestor contentsStatus,
			long propertiesStatus,
			boolean lock,
			boolean locks);
}
