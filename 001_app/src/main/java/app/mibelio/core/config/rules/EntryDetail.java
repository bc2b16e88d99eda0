package app.mibelio.core.config.rules;

/**
 * What a rule does: the text after its pattern, whether it creates something new (an attribute
 * macro, "[attr]name ...") and whether it takes paths out again (a negated ignore, "!pattern").
 */
public class EntryDetail {

    private final String text;
    private final boolean created;
    private final boolean deleted;

    public EntryDetail(String text, boolean created, boolean deleted) {
        this.text = text;
        this.created = created;
        this.deleted = deleted;
    }

    public String getText() {
        return text;
    }

    public boolean isCreated() {
        return created;
    }

    public boolean isDeleted() {
        return deleted;
    }
}
