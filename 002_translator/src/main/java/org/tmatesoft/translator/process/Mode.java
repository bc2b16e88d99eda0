package org.tmatesoft.translator.process;

/**
 * How a command runs; commands run in the default mode unless told otherwise.
 */
public enum Mode {
    DEFAULT
}
