/*
 * Keeps one user's registration in a properties file: the key text and its id, per-key fields
 * stored as key.<id>.<field>, dates as yyyy-MM-dd, the credentials name and the repository id.
 * Each accessor loads the file on first use, so callers may set and read without calling load.
 * Nothing is written until save is called. Validity depends only on whether the stored key text
 * passes KeyVerifier.
 */
package org.tmatesoft.translator.registration;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.tmatesoft.translator.command.Credentials;
import org.tmatesoft.translator.licensing.LicenseDataException;
import org.tmatesoft.translator.licensing.LicensedRepository;
import org.tmatesoft.translator.licensing.PropertiesFile;
import org.tmatesoft.translator.licensing.RegistrationKey;

/**
 * The registration a user holds: the key last registered, its data under "key.<id>." and the
 * repository it was merged into.
 */
public class SyncSession extends PropertiesFile {

    /**
     * Dates are stored by day only, so the time of day is lost: a date set at 14:30 reads back as
     * midnight of that day.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd";

    public SyncSession(File file) {
        super(file);
    }

    public String getKeyName() {
        ensureLoaded();
        return properties.getProperty("keyName");
    }

    public Credentials getCredentials() {
        ensureLoaded();
        String name = properties.getProperty("credentials");
        return name == null ? null : new Credentials(name);
    }

    public void setCredentials(Credentials credentials) {
        ensureLoaded();
        properties.setProperty("credentials", credentials.getName());
    }

    public void setRegistrationKey(RegistrationKey key) {
        ensureLoaded();
        // When the key has no id, keyName becomes the text "null".
        properties.setProperty("keyName", String.valueOf(key.getKeyId()));
        properties.setProperty("key", key.getText());
        // The until field is written only when the key has one, so an earlier until stored for the
        // same id stays.
        if (key.getUntil() != null) {
            properties.setProperty("key." + key.getKeyId() + ".until", key.getUntil());
        }
    }

    public void setKeyDate(String keyId, Date date) {
        ensureLoaded();
        properties.setProperty("key." + keyId + ".date", new SimpleDateFormat(DATE_FORMAT).format(date));
    }

    public void setKeyValue(String keyId, String value) throws LicenseDataException {
        setKeyField(keyId, "value", value);
    }

    public void setKeyOwner(String keyId, String owner) throws LicenseDataException {
        setKeyField(keyId, "owner", owner);
    }

    public void setKeyLevel(String keyId, String level) throws LicenseDataException {
        setKeyField(keyId, "level", level);
    }

    private void setKeyField(String keyId, String name, String value) throws LicenseDataException {
        // A missing value fails before the file is loaded, so nothing changes: for example, a null
        // owner for id 7 throws "Registration key 7 has no owner."
        if (value == null) {
            throw new LicenseDataException("Registration key " + keyId + " has no " + name + ".");
        }
        ensureLoaded();
        properties.setProperty("key." + keyId + "." + name, value);
    }

    public void setLicensedRepository(LicensedRepository repository) {
        ensureLoaded();
        properties.setProperty("repository", repository.getId());
    }

    /**
     * Takes over every entry of the other session.
     */
    public void copyFrom(SyncSession other) {
        ensureLoaded();
        other.ensureLoaded();
        // Entries of the other session overwrite same-named entries here, and entries found only
        // here stay.
        properties.putAll(other.properties);
    }

    /**
     * Valid when the key kept here checks out; a session not loaded yet is loaded first.
     */
    public boolean isValid() {
        return isVerified("key");
    }

    public Date getRegisteredSince(String keyId) {
        return getDate("key." + keyId + ".date");
    }

    public Date getRegisteredUntil(String keyId) {
        return getDate("key." + keyId + ".until");
    }

    private Date getDate(String name) {
        ensureLoaded();
        String value = properties.getProperty(name);
        // An unset or unparsable value gives null rather than an exception.
        try {
            return value == null ? null : new SimpleDateFormat(DATE_FORMAT).parse(value);
        } catch (ParseException e) {
            return null;
        }
    }
}
