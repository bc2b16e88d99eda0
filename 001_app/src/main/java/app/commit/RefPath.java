package app.commit;

/**
 * The full path of a ref in the Git repository, as JGit reads it.
 */
public class RefPath {

    private final String name;

    private RefPath(String name) {
        this.name = name;
    }

    public static RefPath of(String name) {
        return new RefPath(name);
    }

    public String getName() {
        return name;
    }

    public RefName toRefName() {
        return new RefName(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
