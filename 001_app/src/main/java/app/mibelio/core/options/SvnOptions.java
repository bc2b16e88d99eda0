package app.mibelio.core.options;

/**
 * Options of the SVN sessions a fetch opens.
 */
public final class SvnOptions {

    public static final SvnOptions DEFAULT = new SvnOptions();

    private SvnOptions() {
    }
}
