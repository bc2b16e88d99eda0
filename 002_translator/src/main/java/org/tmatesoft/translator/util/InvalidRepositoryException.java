package org.tmatesoft.translator.util;

import java.io.File;

/**
 * A repository directory is not what it has to be. Unchecked, so the layout factories throw it
 * without declaring it and their callers may still catch it.
 */
public class InvalidRepositoryException extends RuntimeException {

    public InvalidRepositoryException(File repository, String format, Object... args) {
        super(repository + ": " + String.format(format, args));
    }
}
