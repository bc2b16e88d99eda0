package org.tmatesoft.translator.command;

import org.tmatesoft.translator.mapping.MappingKey;
import org.tmatesoft.translator.mapping.RefIndex;

import app.mibelio.core.BranchInfo;

/**
 * What a ref mapping is built against: the index that finds a ref's SVN remote, and the key each
 * remote is mapped under.
 */
public interface MappingContext {

    RefIndex getRefIndex();

    /**
     * The key of a remote, or null when it is not mapped.
     */
    MappingKey findMappingKey(BranchInfo branch);
}
