package app.commit;

public interface TreeDiffListener {
    /**
     * Shared default for callers with no listener of their own.
     */
    TreeDiffListener NONE = new NoOpTreeDiffListener();

    void enterEntry(ChangeContext context);

    void leaveEntry(ChangeContext context);
}
