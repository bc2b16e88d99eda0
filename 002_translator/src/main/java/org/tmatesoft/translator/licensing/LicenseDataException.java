package org.tmatesoft.translator.licensing;

/**
 * A registration key lacks data that a licence needs.
 */
public class LicenseDataException extends Exception {

    public LicenseDataException(String message) {
        super(message);
    }
}
