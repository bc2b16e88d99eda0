package org.tmatesoft.translator.config;

import app.commit.SvnUrl;

/**
 * How a remote keeps where its SVN repository is: this one, a URL.
 */
public class SvnRemoteFormat {

    /**
     * The format of a remote whose url key holds the value; a value that is no URL is a path.
     */
    public static SvnRemoteFormat of(String value) {
        return value != null && SvnUrl.isValid(value) ? new SvnRemoteFormat() : new SvnRemotePathFormat();
    }
}
