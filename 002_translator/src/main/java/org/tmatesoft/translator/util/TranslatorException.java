package org.tmatesoft.translator.util;

/**
 * The program's checked error. The static factories format their message with String.format.
 */
public class TranslatorException extends Exception {

    public TranslatorException(String message) {
        super(message);
    }

    public TranslatorException(String message, Throwable cause) {
        super(message, cause);
    }

    public static TranslatorException create(String format, Object... args) {
        return new TranslatorException(String.format(format, args));
    }

    /**
     * A TranslatorException is returned as it is; any other error is wrapped with its message.
     */
    public static TranslatorException wrap(Throwable e) {
        if (e instanceof TranslatorException) {
            return (TranslatorException) e;
        }
        return new TranslatorException(e.getMessage(), e);
    }

    public static TranslatorException wrapWithMessage(Throwable e, String format, Object... args) {
        return new TranslatorException(String.format(format, args), e);
    }
}
