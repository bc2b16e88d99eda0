// Stand-in for the SVN client library: an HTTP connection (nothing here serves http).
package org.tmatesoft.svn.core.internal.io.dav.http;

public interface IHTTPConnection {
}
