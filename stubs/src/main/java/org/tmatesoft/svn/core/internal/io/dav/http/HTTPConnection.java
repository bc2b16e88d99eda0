// Stand-in for the SVN client library: an HTTP connection; it holds its settings and does nothing.
package org.tmatesoft.svn.core.internal.io.dav.http;

import java.io.File;

import org.tmatesoft.svn.core.io.SVNRepository;

/**
 * Unlike SVNKit's HTTPConnection, which sends a session's requests to the server, this class has
 * no request methods.
 */
public class HTTPConnection implements IHTTPConnection {

    private final SVNRepository repository;
    private final String charset;
    private final File cacheDirectory;
    private final boolean useCache;

    public HTTPConnection(SVNRepository repository, String charset, File cacheDirectory, boolean useCache) {
        this.repository = repository;
        this.charset = charset;
        this.cacheDirectory = cacheDirectory;
        this.useCache = useCache;
    }

    @Override
    public String toString() {
        return "HTTPConnection[" + repository.getLocation() + ", " + charset + ", cache "
                + (useCache ? cacheDirectory : "off") + "]";
    }
}
