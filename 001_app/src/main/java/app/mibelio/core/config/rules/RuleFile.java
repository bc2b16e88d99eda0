package app.mibelio.core.config.rules;

import java.util.List;

/**
 * The rules of one Git rule file, in file order; blank and comment lines are left out.
 */
public class RuleFile {

    private final List items;

    public RuleFile(List items) {
        this.items = items;
    }

    /**
     * The rules as {@link Entry} values.
     */
    public List items() {
        return items;
    }
}
