package org.tmatesoft.translator.mapping;

import java.util.LinkedHashMap;
import java.util.Map;

import app.commit.Revision;

/**
 * Collects commits by key; a later commit for a key replaces the earlier one.
 */
public final class MappingBuilder {

    private final Map<MappingKey, Revision> commits = new LinkedHashMap<MappingKey, Revision>();

    public void put(MappingKey key, Revision commit) {
        commits.put(key, commit);
    }

    public ObjectMapping build() {
        return new ObjectMapping(new LinkedHashMap<MappingKey, Revision>(commits));
    }
}
