/*
 * Watches a tree diff for changes to .gitattributes and .gitignore and turns each into a
 * rule-level diff. For a matching entry, enterEntry reads the old and new blob and parses each
 * with the repository's path mapping. It then hands both rule sets, the rule type, and the handler
 * and commit given at construction to PushOperation.diffCommitLayouts; leaveEntry does nothing.
 */
package app.commit;

import app.mibelio.core.MibeLioRepository;
import app.mibelio.core.config.rules.AttributesFile;
import app.mibelio.core.config.rules.IgnoreFile;
import app.mibelio.core.config.rules.RuleFileParser;
import app.mibelio.core.config.rules.RuleFileType;

class AttributesIgnoreVisitor implements TreeDiffListener {
	final MibeLioRepository repository;
	final RewriteHandler handler;
	final Revision commit;

	AttributesIgnoreVisitor(MibeLioRepository repository, RewriteHandler handler, Revision commit) {
		this.repository = repository;
		this.handler = handler;
		this.commit = commit;
	}

	public void enterEntry(ChangeContext context) {
		SvnConfigView before = context.getEntry(0);
		SvnConfigView after = context.getEntry(1);
		// Entry 0 is the old side and entry 1 the new side; when the old side reports isEnabled
		// the name comes from the new side, otherwise from the old side.
		String name = before.isEnabled() ? after.getPath() : before.getPath();

		Options options = repository.getSvnOptions();
		if (".gitattributes".equals(name) && (options.isPropertyFiltering() || options.isExternalsHandling())) {
			Revision beforeRev = before.getCommit();
			Revision afterRev = after.getCommit();
			AttributesFile oldRules = null;
			AttributesFile newRules = null;

			// A side without a commit leaves its rules null, so an added file diffs from null and
			// a deleted file diffs to null.
			if (beforeRev != null)
				oldRules = RuleFileParser.parseAttributes(context.getPath(), repository.readBlob(beforeRev), repository.getPathMapping());
			if (afterRev != null)
				newRules = RuleFileParser.parseAttributes(context.getPath(), repository.readBlob(afterRev), repository.getPathMapping());

			PushOperation.diffCommitLayouts(RuleFileType.GIT_ATTRIBUTES, oldRules, newRules, handler, commit);
		} else if (".gitignore".equals(name) && options.isKeywordExpansion()) {
			Revision beforeRev = before.getCommit();
			Revision afterRev = after.getCommit();
			IgnoreFile oldRules = null;
			IgnoreFile newRules = null;

			if (beforeRev != null)
				oldRules = RuleFileParser.parseIgnore(context.getPath(), repository.readBlob(beforeRev), repository.getPathMapping());
			if (afterRev != null)
				newRules = RuleFileParser.parseIgnore(context.getPath(), repository.readBlob(afterRev), repository.getPathMapping());

			PushOperation.diffCommitLayouts(RuleFileType.GIT_IGNORE, oldRules, newRules, handler, commit);
		}
	}

	/**
	 * Leaving an entry yields no rule diff.
	 */
	public void leaveEntry(ChangeContext context) {
	}
}
