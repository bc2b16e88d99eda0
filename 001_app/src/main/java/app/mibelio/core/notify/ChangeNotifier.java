package app.mibelio.core.notify;

import app.mibelio.core.filter.PropertyRules;

/**
 * Tells a tree builder which SVN properties change the Git tree.
 */
public interface ChangeNotifier {

    ChangeNotifier DEFAULT = PropertyRules::isRelevant;

    boolean isRelevant(String property);
}
