package app.mibelio.core.format;

/**
 * Maps paths through the encoding it is named after.
 */
public class NamedCommitFormat implements CommitFormat {

    private final String name;

    public NamedCommitFormat(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
