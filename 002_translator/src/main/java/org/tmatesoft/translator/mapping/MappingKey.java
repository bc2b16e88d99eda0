/*
 * Wraps a name so it can key maps: two keys are equal exactly when their names are equal, and the
 * hash is the name's hash.
 */
package org.tmatesoft.translator.mapping;

/**
 * The name a mapped source is known by.
 */
public final class MappingKey {

    private final String name;

    public MappingKey(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MappingKey && name.equals(((MappingKey) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
