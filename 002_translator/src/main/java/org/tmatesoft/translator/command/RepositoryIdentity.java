/*
 * Wraps an identity string for use as a map or set key; equals, hashCode and toString all go by
 * that string alone.
 */
package org.tmatesoft.translator.command;

/**
 * What tells one mirrored repository from another: "uuid;subdir;gitUrl".
 */
public final class RepositoryIdentity {

    private final String value;

    private RepositoryIdentity(String value) {
        this.value = value;
    }

    /**
     * No check is made, so a null value still builds but makes equals and hashCode throw
     * NullPointerException.
     */
    public static RepositoryIdentity of(String value) {
        return new RepositoryIdentity(value);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof RepositoryIdentity && value.equals(((RepositoryIdentity) other).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value;
    }
}
