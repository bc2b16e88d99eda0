package app.mibelio.core;

import app.commit.SvnUrl;

/**
 * Where the URL of a remote comes from.
 */
public interface SvnUrlProvider {

    SvnUrl getRoot();

    SvnUrl getBase();

    boolean isReadOnly();
}
