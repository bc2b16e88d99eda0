package app.mibelio.core.config.rules;

import java.util.List;

/**
 * The rules of a .gitattributes file.
 */
public class AttributesFile extends RuleFile {

    public AttributesFile(List items) {
        super(items);
    }
}
