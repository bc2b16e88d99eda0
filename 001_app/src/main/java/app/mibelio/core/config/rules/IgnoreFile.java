package app.mibelio.core.config.rules;

import java.util.List;

/**
 * The rules of a .gitignore file.
 */
public class IgnoreFile extends RuleFile {

    public IgnoreFile(List items) {
        super(items);
    }
}
