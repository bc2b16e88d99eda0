package org.tmatesoft.translator.util;

/**
 * The program is not installed where a command needs it.
 */
public class InstallationException extends TranslatorException {

    public InstallationException(String message) {
        super(message);
    }

    public static InstallationException create(String format, Object... args) {
        return new InstallationException(String.format(format, args));
    }
}
