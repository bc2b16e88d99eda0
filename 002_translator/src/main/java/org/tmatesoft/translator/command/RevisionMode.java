package org.tmatesoft.translator.command;

/**
 * Which SVN revision a commit is based on: the latest one, or the one its parents were mapped to.
 */
public enum RevisionMode {
    LATEST_REVISION,
    METADATA_OF_PARENTS
}
