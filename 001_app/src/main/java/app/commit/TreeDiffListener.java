package app.commit;

public interface TreeDiffListener {
    /**
     * Shared default for callers with no listener of their own.
     */
    TreeDiffListener NONE = new EmptyJoinListener();

    void enterEntry(ChangeContext context);

    void leaveEntry(ChangeContext context);
}
