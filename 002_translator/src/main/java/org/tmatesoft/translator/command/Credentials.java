/*
 * Names the user who registers a key.
 */
package org.tmatesoft.translator.command;

/**
 * The user that registers a key.
 */
public class Credentials {

    private final String name;

    public Credentials(String name) {
        this.name = name;
    }

    public static Credentials current() {
        // The user.name system property, or 'user' when it is not set.
        return new Credentials(System.getProperty("user.name", "user"));
    }

    public String getName() {
        return name;
    }
}
