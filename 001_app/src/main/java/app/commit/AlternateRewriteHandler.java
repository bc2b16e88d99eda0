package app.commit;

import java.util.List;

import app.mibelio.core.config.rules.RuleFile;
import app.mibelio.core.config.rules.RuleFileType;
import app.mibelio.errors.AppException;

/**
 * Refuses a commit that changes the rules of a Git rule file.
 */
class AlternateRewriteHandler implements RewriteHandler {

	public void rewrite(Revision revision, RuleFileType type, RuleFile before, RuleFile after, List entries, List results) {
		throw new AppException("Commit " + revision + " changes the " + type + " rules, which are not sent to SVN");
	}
}
