/*
 * A read-only view of commits by mapping key that only this package can build; get returns null
 * for a key that has no commit.
 */
package org.tmatesoft.translator.mapping;

import java.util.Collections;
import java.util.Map;

import app.commit.Revision;

/**
 * Commits by mapping key.
 */
public final class ObjectMapping {

    private final Map<MappingKey, Revision> commits;

    ObjectMapping(Map<MappingKey, Revision> commits) {
        this.commits = Collections.unmodifiableMap(commits);
    }

    public Revision get(MappingKey key) {
        return commits.get(key);
    }

    public Map<MappingKey, Revision> asMap() {
        return commits;
    }
}
