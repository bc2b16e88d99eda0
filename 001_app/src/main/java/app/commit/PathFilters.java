/*
 * Read-only holder for five lists and a filter flag. EMPTY has the flag off and every list empty.
 */
package app.commit;

import java.util.Collections;
import java.util.List;

public class PathFilters {
	/**
	 * The nulls passed here become empty lists through copyOrEmpty.
	 */
	public static final PathFilters EMPTY = new PathFilters(false, null, null, null, null, null);
	private final List ancestors;
	private final List branches;
	private final List tags;
	private final List remotes;
	private final List stashes;
	private final boolean filterEnabled;

	public PathFilters(boolean filterEnabled, List ancestors, List branches, List tags, List remotes, List stashes) {
		this.filterEnabled = filterEnabled;
		this.ancestors = copyOrEmpty(ancestors);
		this.branches = copyOrEmpty(branches);
		this.tags = copyOrEmpty(tags);
		this.remotes = copyOrEmpty(remotes);
		this.stashes = copyOrEmpty(stashes);
	}

	public List getAncestors() {
		return this.ancestors;
	}

	public List getBranches() {
		return this.branches;
	}

	public List getTags() {
		return this.tags;
	}

	public List getRemotes() {
		return this.remotes;
	}

	public List getStashes() {
		return this.stashes;
	}

	public boolean isFilterEnabled() {
		return this.filterEnabled;
	}

	/**
	 * With the filter off the ancestors list is active. With it on, the remotes list is active.
	 */
	public List getActiveList() {
		return !this.isFilterEnabled() ? this.getAncestors() : this.getRemotes();
	}

	private static List copyOrEmpty(List list) {
		// null becomes an empty list. Any other list is wrapped in an unmodifiable view, so later
		// changes to the caller's list still show through.
		return list == null ? Collections.emptyList() : Collections.unmodifiableList(list);
	}
}
