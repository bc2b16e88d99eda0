package org.tmatesoft.translator.commit;

/**
 * What happens to a Git ref: it is made, moved or removed.
 */
public enum ChangeAction {
    CREATE,
    UPDATE,
    DELETE
}
