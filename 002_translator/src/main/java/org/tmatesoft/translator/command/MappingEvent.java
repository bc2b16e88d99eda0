/*
 * Records one written mapping: the repository id, the sync direction, the MappedRevision, and the
 * revision and commit it joins, with getters for direction, revision and commit.
 */
package org.tmatesoft.translator.command;

import app.commit.Revision;

/**
 * One mapping written: in which repository, which way, and the commit and revision it joins.
 */
public class MappingEvent {

    private final String repositoryId;
    private final SyncDirection direction;
    private final MappedRevision mapping;
    private final long revision;
    private final Revision commit;

    public MappingEvent(String repositoryId, SyncDirection direction, MappedRevision mapping, long revision, Revision commit) {
        this.repositoryId = repositoryId;
        this.direction = direction;
        this.mapping = mapping;
        this.revision = revision;
        this.commit = commit;
    }

    public SyncDirection getDirection() {
        return direction;
    }

    public long getRevision() {
        return revision;
    }

    public Revision getCommit() {
        return commit;
    }

    @Override
    public String toString() {
        // The text comes from the mapping and names the direction and repository; the separate
        // revision and commit fields do not appear in it.
        return mapping + " (" + direction + " in " + repositoryId + ")";
    }
}
