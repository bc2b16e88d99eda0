package app.mibelio.core;

/**
 * Builds the merge info of revision ranges on the paths of one remote.
 */
public class MergeInfoCollector {

    private final String remotePath;
    private final MergeInfoBuilder builder = new MergeInfoBuilder();

    /**
     * Takes the remote's path inside its SVN repository.
     */
    public MergeInfoCollector(String remotePath) {
        this.remotePath = remotePath;
    }

    /**
     * Adds the revisions from..to of a path relative to the remote.
     */
    public void collect(String path, long from, long to) {
        String full = path.isEmpty() ? remotePath : remotePath + "/" + path;
        builder.add(full.isEmpty() ? "/" : full, from, to);
    }

    public MergeInfoBuilder build() {
        return builder;
    }
}
