package org.tmatesoft.translator.command;

import java.io.File;

/**
 * A directory and the place its copy was made, with the files a command keeps in that copy.
 */
public class BackupDirectory {

    private final File originalLocation;
    private final File backupLocation;

    public BackupDirectory(File originalLocation, File backupLocation) {
        this.originalLocation = originalLocation;
        this.backupLocation = backupLocation;
    }

    public File getOriginalLocation() {
        return originalLocation;
    }

    public File getBackupLocation() {
        return backupLocation;
    }

    public File getReportFile() {
        return new File(backupLocation, "report");
    }

    /**
     * The copy of the original file kept here.
     */
    public File getBinaryFile() {
        return new File(backupLocation, originalLocation.getName());
    }
}
