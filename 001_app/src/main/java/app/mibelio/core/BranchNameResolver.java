package app.mibelio.core;

/**
 * Brings the line breaks of a text to "\n": "a\r\nb\rc" gives "a\nb\nc".
 */
public class BranchNameResolver implements RefNameResolver {

    private static final BranchNameResolver INSTANCE = new BranchNameResolver(null);

    public BranchNameResolver(MibeLioRepository repo) {
    }

    public static BranchNameResolver instance() {
        return INSTANCE;
    }

    @Override
    public String resolve(String text) {
        return text.replace("\r\n", "\n").replace('\r', '\n');
    }
}
