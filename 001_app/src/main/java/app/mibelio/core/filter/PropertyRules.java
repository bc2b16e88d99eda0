package app.mibelio.core.filter;

/**
 * The SVN properties that have a meaning in a Git tree: the executable bit and symbolic links.
 */
public final class PropertyRules {

    private PropertyRules() {
    }

    public static boolean isRelevant(String property) {
        return "svn:executable".equals(property) || "svn:special".equals(property);
    }
}
