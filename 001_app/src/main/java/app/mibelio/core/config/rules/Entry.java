package app.mibelio.core.config.rules;

/**
 * One rule: its path pattern and what it does to the paths it matches, or a null detail when it
 * does nothing (an attributes line with no attributes).
 */
public class Entry {

    private final String pattern;
    private final EntryDetail detail;

    public Entry(String pattern, EntryDetail detail) {
        this.pattern = pattern;
        this.detail = detail;
    }

    public EntryDetail detail() {
        return detail;
    }

    /**
     * The same pattern doing the same thing.
     */
    public boolean sameAs(Entry other) {
        return pattern.equals(other.pattern)
                && (detail == null ? other.detail == null : other.detail != null && detail.getText().equals(other.detail.getText()));
    }
}
