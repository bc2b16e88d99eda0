package app.commit;

import app.mibelio.core.tree.model.PathCursor;
import app.mibelio.core.tree.model.TreeEntry;

import java.util.List;

public interface RewriteHandler {

	/**
	 * Interface fields are implicitly static final, so each handler is one shared instance for all
	 * callers.
	 */
	final RewriteHandler DEFAULT_HANDLER = new DefaultRewriteHandler();
	final RewriteHandler ALTERNATE_HANDLER = new AlternateRewriteHandler();

	void handle(Revision revision, PathCursor cursor, TreeEntry oldEntry, TreeEntry newEntry, List entries, List results);
}
