package app.mibelio.core;

/**
 * A name and its corresponding value.
 */
public class NamePair {

    /**
     * Both values are fixed at construction, and null is stored as given.
     */
    private final String name;
    private final String value;

    /**
     * Stores the name and value.
     *
     * @param name     the name
     * @param value    the value
     */
    public NamePair(String name, String value) {
        this.name = name;
        this.value = value;
    }

    /**
     * Returns the name.
     *
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the value.
     *
     * @return the value
     */
    public String getValue() {
        return value;
    }

}
