package org.tmatesoft.translator.command;

/**
 * Which way a sync carries history.
 */
public enum SyncDirection {
    SVN_TO_GIT,
    GIT_TO_SVN
}
