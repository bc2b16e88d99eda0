package org.tmatesoft.translator.command;

import app.commit.PathMode;
import app.commit.RevisionRange;
import app.mibelio.core.MibeLioRepository;

public final class Revisions {

    private Revisions() {
    }

    /**
     * The SVN revisions a repository has mirrored so far, from its first to its last one.
     */
    public static RevisionRange toRange(MibeLioRepository session) {
        long last = session.getSvnLastRev();
        return new RevisionRange(session.getSvnStartRev(), PathMode.INCLUDING, last, PathMode.INCLUDING, last);
    }
}
