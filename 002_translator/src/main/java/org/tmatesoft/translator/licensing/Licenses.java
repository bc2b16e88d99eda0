package org.tmatesoft.translator.licensing;

import java.io.File;

/**
 * The repositories licences are kept for: here the one a command runs on.
 */
public class Licenses {

    private final LicensedRepository current;

    public Licenses(LicensedRepository current) {
        this.current = current;
    }

    public LicensedRepository getCurrentRepository() {
        return current;
    }

    /**
     * The current repository when it already holds licence data, else null.
     */
    public LicensedRepository findExistingRepository() {
        File[] files = current.getDirectory().listFiles((dir, name) -> name.startsWith("license-"));
        return files != null && files.length > 0 ? current : null;
    }

    public StorageAccess open(LicensedRepository repository) {
        return new StorageAccess(repository);
    }
}
