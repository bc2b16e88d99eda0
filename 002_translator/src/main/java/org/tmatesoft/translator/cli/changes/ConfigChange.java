package org.tmatesoft.translator.cli.changes;

/**
 * A configuration as a command left it: the text of its file.
 */
public class ConfigChange {

    private final String snapshot;

    public ConfigChange(String snapshot) {
        this.snapshot = snapshot;
    }

    public String getSnapshot() {
        return snapshot;
    }
}
