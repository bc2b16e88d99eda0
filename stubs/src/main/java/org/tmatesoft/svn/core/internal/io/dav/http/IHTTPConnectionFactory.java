// Stand-in for the SVN client library: makes HTTP connections for http(s):// sessions.
package org.tmatesoft.svn.core.internal.io.dav.http;

import org.tmatesoft.svn.core.io.SVNRepository;

public interface IHTTPConnectionFactory {

    IHTTPConnection createHTTPConnection(SVNRepository repository);

    boolean useSendAllForDiff(SVNRepository repository);
}
