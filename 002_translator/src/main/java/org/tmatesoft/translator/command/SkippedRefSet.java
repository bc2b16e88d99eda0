package org.tmatesoft.translator.command;

import java.util.HashSet;

/**
 * The refs never mapped: HEAD, which only names another ref, and the revision-map notes.
 */
class SkippedRefSet extends HashSet<String> {

    SkippedRefSet() {
        add("HEAD");
        add(RevisionMapStorage.MAP_REF.getName());
    }
}
