package app.mibelio.core;

/**
 * Names the config section of one remote.
 */
public class SvnRemoteKey {

    static final String SECTION = "svn-remote";

    private final String name;

    public SvnRemoteKey(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
