package org.tmatesoft.translator.sync.hooks;

/**
 * The hooks a repository may hold, by the file name they have in its hooks directory.
 */
public enum HookNames {
    SYNC("post-sync");

    private final String fileName;

    HookNames(String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }
}
