/*
 * Holds the options given to configure in final fields that the constructor sets once and the
 * getters return unchanged.
 */
package org.tmatesoft.translator.cli;

import java.io.File;

/**
 * The options given to configure. Null paths and files mean "not given"; a negative revision or
 * limit means none.
 */
public class CommandOptions {

    private final String prefix;
    private final File authorsFile;
    private final String trunkPath;
    private final String branchesPath;
    private final String tagsPath;
    private final String shelvesPath;
    /**
     * The revision is a long, matching SVN revision numbers, while limit is an int.
     */
    private final long revision;
    private final int limit;

    /**
     * The four path arguments are all Strings, so swapping trunk, branches, tags or shelves still
     * compiles. Callers must keep this order.
     */
    public CommandOptions(String prefix, File authorsFile, String trunkPath, String branchesPath,
            String tagsPath, String shelvesPath, long revision, int limit) {
        this.prefix = prefix;
        this.authorsFile = authorsFile;
        this.trunkPath = trunkPath;
        this.branchesPath = branchesPath;
        this.tagsPath = tagsPath;
        this.shelvesPath = shelvesPath;
        this.revision = revision;
        this.limit = limit;
    }

    public String getPrefix() {
        return prefix;
    }

    public File getAuthorsFile() {
        return authorsFile;
    }

    public String getTrunkPath() {
        return trunkPath;
    }

    public String getBranchesPath() {
        return branchesPath;
    }

    public String getTagsPath() {
        return tagsPath;
    }

    public String getShelvesPath() {
        return shelvesPath;
    }

    public long getRevision() {
        return revision;
    }

    public int getLimit() {
        return limit;
    }
}
