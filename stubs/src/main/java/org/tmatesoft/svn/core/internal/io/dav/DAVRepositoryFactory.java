// Stand-in for the SVN client library: http(s):// setup; the command-line tools speak http themselves.
package org.tmatesoft.svn.core.internal.io.dav;

import org.tmatesoft.svn.core.internal.io.dav.http.IHTTPConnectionFactory;

public final class DAVRepositoryFactory {

    private static IHTTPConnectionFactory connectionFactory;

    private DAVRepositoryFactory() {
    }

    /** Keeps the factory; http(s):// sessions are served by the command-line tools, which do not use it. */
    public static synchronized void setup(IHTTPConnectionFactory factory) {
        connectionFactory = factory;
    }
}
