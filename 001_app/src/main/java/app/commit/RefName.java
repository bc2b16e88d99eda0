package app.commit;

/**
 * A Git ref by its full name, such as "refs/heads/master" or "HEAD".
 */
public class RefName {

    public static final RefName DEFAULT_BRANCH = new RefName("refs/heads/master");

    private final String name;

    public RefName(String name) {
        this.name = name;
    }

    /**
     * Null gives null.
     */
    public static RefName parse(String name) {
        return name == null ? null : new RefName(name);
    }

    public static final RefName HEAD = new RefName("HEAD");

    /**
     * Whether this names no ref: the root of a path.
     */
    public boolean isRoot() {
        return name.isEmpty();
    }

    /**
     * Whether this is HEAD, the base the other refs are read against.
     */
    public boolean isBase() {
        return equals(HEAD);
    }

    public RefPath toGitRef() {
        return toRef();
    }

    public static RefName ofTag(String name) {
        return new RefName("refs/tags/" + name);
    }

    /**
     * The name without its "refs/heads/", "refs/tags/" or "refs/remotes/" part.
     */
    public String shortName() {
        for (String prefix : new String[] {"refs/heads/", "refs/tags/", "refs/remotes/"}) {
            if (name.startsWith(prefix)) {
                return name.substring(prefix.length());
            }
        }
        return name;
    }

    public String getName() {
        return name;
    }

    public RefPath toRef() {
        return RefPath.of(name);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RefName && name.equals(((RefName) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
