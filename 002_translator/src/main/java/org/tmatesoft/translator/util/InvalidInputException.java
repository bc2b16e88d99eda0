package org.tmatesoft.translator.util;

/**
 * A value given to a command is missing or invalid.
 */
public class InvalidInputException extends TranslatorException {

    public InvalidInputException(String message) {
        super(message);
    }

    public static InvalidInputException create(String message) {
        return new InvalidInputException(message);
    }
}
