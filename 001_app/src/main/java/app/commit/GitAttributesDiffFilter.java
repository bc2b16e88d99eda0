/*
 * Diff filter that accepts changed .gitattributes and .gitignore files, plus the entries that
 * follow under the path of the last accepted one, and otherwise defers to PASSTHROUGH_FILTER.
 * lastPath and pending carry state from one accepts call to the next, so results depend on the
 * order in which entries are passed in.
 */
package app.commit;

import app.mibelio.core.PathUtil;

public class GitAttributesDiffFilter implements DiffFilter {
	private String lastPath = "";
	private boolean pending = false;

	public boolean accepts(ChangeContext context) {
		SvnConfigView before = context.getEntry(0);
		SvnConfigView after = context.getEntry(1);
		String path = context.getPath();

		if (pending && PathUtil.isUnder(path, lastPath, false)) {
			return true;
		}

		// Leaving the remembered path ends the pending run; an entry whose path equals lastPath
		// keeps it.
		if (!lastPath.equals(path))
			pending = false;

		if (isAttributeFile(before, after, ".gitattributes") || isAttributeFile(before, after, ".gitignore")) {
			lastPath = path;
			pending = true;
			return true;
		}

		return PASSTHROUGH_FILTER.accepts(context);
	}

	public boolean skips(ChangeContext context) {
		return PASSTHROUGH_FILTER.skips(context);
	}

	private boolean isAttributeFile(SvnConfigView before, SvnConfigView after, String name) {
		if (before.getState() != NodeType.FILE || after.getState() != NodeType.FILE) {
			return false;
		} else if (java.util.Objects.equals(before.getCommit(), after.getCommit())) {
			return false;
		}else if (name.equals(before.getPath()) && name.equals(after.getPath())) {
			return true;
		} else {
			return false;
		}
	}
}
