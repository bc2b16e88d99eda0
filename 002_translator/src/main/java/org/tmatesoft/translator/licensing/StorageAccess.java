package org.tmatesoft.translator.licensing;

import java.io.File;

import org.tmatesoft.translator.command.Credentials;
import org.tmatesoft.translator.registration.SyncSession;

/**
 * The licence data kept for one repository: a record for each key and a session for each user.
 */
public class StorageAccess {

    private final LicensedRepository repository;

    public StorageAccess(LicensedRepository repository) {
        this.repository = repository;
    }

    public LicenseRecord getLicenseRecord(String keyId) {
        return new LicenseRecord(new File(repository.getDirectory(), "license-" + keyId), repository);
    }

    public SyncSession getSyncSession(Credentials credentials) {
        return new SyncSession(new File(repository.getDirectory(), "session-" + credentials.getName()));
    }
}
