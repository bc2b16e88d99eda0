package org.tmatesoft.translator.util;

/**
 * The input of a command does not fit what the command can work on.
 */
public class ValidationException extends TranslatorException {

    public ValidationException(String message, Throwable cause) {
        super(message, cause);
    }

    public static ValidationException create(String format, Object... args) {
        return new ValidationException(String.format(format, args), null);
    }

    public static ValidationException wrap(Throwable e, String format, Object... args) {
        return new ValidationException(String.format(format, args), e);
    }
}
