package app.commit;

/**
 * One row of a tree diff: a path and the entry each compared tree has there. A tree without the
 * entry shows a view whose state is MISSING and whose isEnabled() is true.
 */
public class ChangeContext {

    private final String path;
    private final SvnConfigView[] entries;

    public ChangeContext(String path, SvnConfigView[] entries) {
        this.path = path;
        this.entries = entries;
    }

    public int size() {
        return entries.length;
    }

    public String getPath() {
        return path;
    }

    public SvnConfigView getEntry(int index) {
        return entries[index];
    }
}
