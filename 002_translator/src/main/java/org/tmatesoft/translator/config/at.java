package org.tmatesoft.translator.config;

import app.commit.SvnUrl;

/**
 * One SVN remote of a Git repository: its name and the value of its url key.
 */
public class at {

    private final String name;
    private final String value;

    public at(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String a() {
        return name;
    }

    /**
     * The URL, or null when the remote keeps no URL.
     */
    public SvnUrl b() {
        return value != null && SvnUrl.isValid(value) ? SvnUrl.fromEncoded(value) : null;
    }

    public B i() {
        return B.of(value);
    }
}
