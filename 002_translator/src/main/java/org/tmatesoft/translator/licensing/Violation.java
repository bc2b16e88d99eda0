package org.tmatesoft.translator.licensing;

/**
 * A licence term that a registration key can break.
 */
public enum Violation {
    SUPPORTED_VERSIONS_MISMATCH,
    UPGRADE_UNTIL_LIMIT_EXCEEDED,
    REPOSITORIES_LIMIT_EXCEEDED,
    LICENSE_EXPIRED,
    SUPPORTED_REPOSITORY_ID_MISMATCH
}
