package org.tmatesoft.translator.util;

/**
 * The kind of system hook scripts are written for.
 */
public enum OperatingSystem {
    WINDOWS,
    UNIX
}
