package app.commit;

/**
 * Told by a TreeDiff of each entry its filter accepts.
 */
public interface TreeDiffListener {
    /**
     * Shared default for callers with no listener of their own.
     */
    TreeDiffListener NONE = new NoOpTreeDiffListener();

    /**
     * Called on reaching an accepted entry, before the entries below it.
     */
    void enterEntry(ChangeContext context);

    /**
     * Called after the entries below an accepted entry, or right after enterEntry for one with none.
     */
    void leaveEntry(ChangeContext context);
}
