package org.tmatesoft.translator.sync.change;

/**
 * What a Git ref change does to its SVN branch.
 */
public enum ChangeType {
    CREATION,
    MODIFICATION,
    DELETION,
    REPLACEMENT
}
