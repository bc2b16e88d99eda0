package org.tmatesoft.translator.command;

import app.commit.Revision;

/**
 * A commit and the SVN revision it stands for, as kept under a map ref.
 */
public class MappedRevision {

    private final String ref;
    private final long revision;
    private final Revision commit;

    public MappedRevision(String ref, long revision, Revision commit) {
        this.ref = ref;
        this.revision = revision;
        this.commit = commit;
    }

    @Override
    public String toString() {
        return ref + ": r" + revision + " = " + commit;
    }
}
