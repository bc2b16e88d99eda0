package org.tmatesoft.translator.licensing;

import java.io.File;

/**
 * A repository that licences are registered for, and the directory that keeps its licence data.
 */
public class LicensedRepository {

    private final String id;
    private final File directory;

    public LicensedRepository(String id, File directory) {
        this.id = id;
        this.directory = directory;
    }

    public String getId() {
        return id;
    }

    public File getDirectory() {
        return directory;
    }
}
