package org.tmatesoft.translator.util;

import java.util.List;

import org.tmatesoft.translator.licensing.Violation;

/**
 * A registration key breaks the licence terms; the message lists every violation.
 */
public class ViolationsException extends TranslatorException {

    public ViolationsException(String message, List<Violation> violations) {
        super(message + " " + violations);
    }
}
