/*
 * Adapts the ReinitHandler callback to a SubmoduleReinitializer: each call logs the record, then
 * forwards it with the Monitor and GitLocation fixed at construction, so callers supply only the
 * record, entry and URL.
 */
package app.commit;

import app.mibelio.core.AppLogger;
import app.mibelio.core.GitLocation;
import app.mibelio.core.SubmoduleEntry;

class ChangeHandlerAdapter implements ReinitHandler {
	final SubmoduleReinitializer tracker;
	final Monitor monitor;
	final GitLocation context;

	ChangeHandlerAdapter(
			SubmoduleReinitializer reinitializer, 
			Monitor monitor,
			GitLocation context) {
		this.tracker = reinitializer;
		this.monitor = monitor;
		this.context = context;
	}

	@Override
	public void reinit(ChangeNode record, SubmoduleEntry entry, SvnUrl url) {
		AppLogger.get().log(String.valueOf(record));
		tracker.reinitialize(record, entry, monitor, context, url);
	}
}
