/*
 * Contract for rewriting one revision from a rule file type, the rule file before and after, and
 * lists of entries and results. Two shared implementations are exposed as constants.
 */
package app.commit;

import app.mibelio.core.config.rules.RuleFile;
import app.mibelio.core.config.rules.RuleFileType;

import java.util.List;

public interface RewriteHandler {

	final RewriteHandler DEFAULT_HANDLER = new DefaultRewriteHandler();
	final RewriteHandler ALTERNATE_HANDLER = new AlternateRewriteHandler();

	void rewrite(Revision revision, RuleFileType type, RuleFile before, RuleFile after, List entries, List results);
}
