package app.commit;

import java.util.List;

import app.mibelio.core.AppLogger;
import app.mibelio.core.config.rules.RuleFile;
import app.mibelio.core.config.rules.RuleFileType;

/**
 * Logs a commit that changes the rules of a Git rule file and lets the push go on.
 */
class DefaultRewriteHandler implements RewriteHandler {

	public void rewrite(Revision revision, RuleFileType type, RuleFile before, RuleFile after, List entries, List results) {
		AppLogger.get().warn("Commit " + revision + " changes the " + type + " rules: " + entries.size() + " rules before, "
				+ results.size() + " after");
	}
}
