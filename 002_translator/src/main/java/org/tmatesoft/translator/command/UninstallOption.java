package org.tmatesoft.translator.command;

/**
 * What uninstall removes beside the configuration itself.
 */
public enum UninstallOption {
    AUTHORS,
    PASSWORDS,
    LOGS
}
