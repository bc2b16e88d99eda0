package app.commit;

public interface ChangeListener2 {
    /**
     * Shared default for callers with no listener of their own.
     */
    ChangeListener2 NONE = new EmptyJoinListener();

    void notifyAdded(ChangeContext context);

    void notifyRemoved(ChangeContext context);
}
