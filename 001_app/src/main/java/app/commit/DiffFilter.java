/*
 * Decides for each tree-diff entry whether to accept or skip it; the constants are shared
 * ready-made instances of the standard filters.
 */
package app.commit;

public interface DiffFilter {
	final public static DiffFilter ACCEPT_ALL_FILTER = new AcceptAllMatcher();
	final public static DiffFilter CHANGED_FILTER = new ChangedMatcher();
	final public static DiffFilter COMBINED_FILTER = new ChangedPropertyMatcher();
	final public static DiffFilter PASSTHROUGH_FILTER = new ConditionalMatcher();
	final public static DiffFilter EMPTY_FILTER = new ParentPairFilter();

	boolean accepts(ChangeContext context);

	boolean skips(ChangeContext context);
}
