package app.commit;

/**
 * Binds an SVN path, relative to the remote's URL, to a Git ref: "trunk:refs/remotes/svn/trunk".
 * A layout entry may hold a "*" segment on both sides, as in "branches/*:refs/remotes/svn/branches/*".
 */
public class Ancestor {

    private final String path;
    private final RefName ref;

    /**
     * Takes the "path:ref" form; the ref is what follows the last colon.
     */
    public Ancestor(String spec) {
        int colon = spec.lastIndexOf(':');
        if (colon < 0) {
            throw new IllegalArgumentException("Expected <path>:<ref>, got '" + spec + "'");
        }
        this.path = spec.substring(0, colon);
        this.ref = new RefName(spec.substring(colon + 1));
    }

    /**
     * Null gives null.
     */
    public static Ancestor parse(String spec) {
        return spec == null ? null : new Ancestor(spec);
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return path;
    }

    public RefName getRef() {
        return ref;
    }

    /**
     * The binding of a path below this one, on the same ref.
     */
    public Ancestor resolve(String relative) {
        return new Ancestor(app.mibelio.core.PathUtil.join(path, relative) + ":" + ref.getName());
    }

    /**
     * Whether the path is this binding's path or lies below it.
     */
    public boolean contains(String other) {
        return path.isEmpty() || other.equals(path) || other.startsWith(path + "/");
    }

    /**
     * The path relative to this binding's path, or null when it lies outside.
     */
    public String relativize(String other) {
        if (!contains(other)) {
            return null;
        }
        return other.equals(path) ? "" : path.isEmpty() ? other : other.substring(path.length() + 1);
    }

    /**
     * The path inside this binding of a path of the SVN location.
     */
    public String resolvePath(String other) {
        return relativize(other);
    }

    /**
     * The work-tree name of the file that lists this binding's empty directories by revision.
     */
    public String getLogFileName() {
        return ".git/svn/dirs/" + ref.getName();
    }

    /**
     * A layout entry standing for many branches: its path ends in a "*" segment.
     */
    public boolean isWildcard() {
        return path.equals("*") || path.endsWith("/*");
    }

    /**
     * The binding of one of a wildcard entry's branches: the "*" on both sides becomes name.
     */
    public Ancestor childOf(String name) {
        return new Ancestor(path.substring(0, path.length() - 1) + name + ":" + ref.getName().replace("*", name));
    }

    public boolean isRoot() {
        return path.isEmpty();
    }

    /**
     * A binding whose SVN path has been deleted. The layout's bindings are never deleted ones.
     */
    public boolean isDeleted() {
        return false;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Ancestor && toString().equals(o.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        return path + ":" + ref.getName();
    }
}
