package app.commit;

/**
 * Progress listener that ignores all progress reports.
 *
 */
class SilentProgress implements ProgressListener {
	/**
	 * Deliberately empty, for callers that need a ProgressListener but no reports.
	 */
	public void reportRange(long total, long loaded, long failed) {
	}
}
