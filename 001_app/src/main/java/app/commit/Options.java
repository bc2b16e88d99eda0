/*
 * Five translation flags fixed in the constructor; an instance never changes afterwards, so one
 * such as DEFAULT can be handed to many operations.
 */
package app.commit;

/**
 * How file contents and properties are translated between SVN and Git.
 */
public class Options {

    /**
     * End-of-line translation and nothing else.
     */
    public static final Options DEFAULT = new Options(true, false, false, false, false);

    private final boolean eolStyle;
    private final boolean keywordExpansion;
    private final boolean propertyFiltering;
    private final boolean createParents;
    private final boolean externalsHandling;

    /**
     * Argument order is eol, keywords, property filtering, parent creation, externals; DEFAULT's
     * (true, false, false, false, false) sets only the first.
     */
    public Options(boolean eolStyle, boolean keywordExpansion, boolean propertyFiltering,
                   boolean createParents, boolean externalsHandling) {
        this.eolStyle = eolStyle;
        this.keywordExpansion = keywordExpansion;
        this.propertyFiltering = propertyFiltering;
        this.createParents = createParents;
        this.externalsHandling = externalsHandling;
    }

    /**
     * Raw contents: no end-of-line translation.
     */
    public boolean isRaw() {
        // Reads only the end-of-line flag: DEFAULT gives false, and the other four flags never
        // change the result.
        return !eolStyle;
    }

    public boolean isEolStyle() {
        return eolStyle;
    }

    public boolean isKeywordExpansion() {
        return keywordExpansion;
    }

    public boolean isPropertyFiltering() {
        return propertyFiltering;
    }

    public boolean isCreateParents() {
        return createParents;
    }

    public boolean isExternalsHandling() {
        return externalsHandling;
    }
}
