package app.mibelio.core.format;

/**
 * How Git paths map to local file names.
 */
public interface CommitFormat {

    /**
     * The local file name of a Git path.
     */
    default String toLocalPath(String path) {
        return path;
    }

    /**
     * Names are used as they are.
     */
    CommitFormat NONE = new CommitFormat() {
        @Override
        public String toString() {
            return "none";
        }
    };
}
