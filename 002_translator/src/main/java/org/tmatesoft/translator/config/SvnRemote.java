package org.tmatesoft.translator.config;

import app.commit.SvnUrl;

/**
 * One SVN remote of a Git repository: its name and the value of its url key.
 */
public class SvnRemote {

    private final String name;
    private final String value;

    public SvnRemote(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    /**
     * The URL, or null when the remote keeps no URL.
     */
    public SvnUrl getUrl() {
        return value != null && SvnUrl.isValid(value) ? SvnUrl.fromEncoded(value) : null;
    }

    public SvnRemoteFormat getFormat() {
        return SvnRemoteFormat.of(value);
    }
}
