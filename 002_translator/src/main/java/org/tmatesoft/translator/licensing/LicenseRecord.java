package org.tmatesoft.translator.licensing;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import org.tmatesoft.translator.registration.SyncSession;

/**
 * What one key licenses: the key itself, who registered it and the repositories it was
 * registered for.
 */
public class LicenseRecord extends PropertiesFile {

    private final LicensedRepository repository;

    public LicenseRecord(File file, LicensedRepository repository) {
        super(file);
        this.repository = repository;
    }

    /**
     * Valid when the key kept here checks out; a record not loaded yet is loaded first.
     */
    public boolean isValid() {
        return isVerified("key");
    }

    public void setRegistrationKey(RegistrationKey key) {
        ensureLoaded();
        properties.setProperty("key", key.getText());
        Set<String> repositories = new LinkedHashSet<String>(getRepositories());
        repositories.add(repository.getId());
        properties.setProperty("repositories", String.join(",", repositories));
    }

    public void setSyncSession(SyncSession session) {
        ensureLoaded();
        if (session.getCredentials() != null) {
            properties.setProperty("owner", session.getCredentials().getName());
        }
    }

    public Collection<String> getRepositories() {
        ensureLoaded();
        String value = properties.getProperty("repositories", "");
        return value.isEmpty() ? new LinkedHashSet<String>() : Arrays.asList(value.split(","));
    }
}
