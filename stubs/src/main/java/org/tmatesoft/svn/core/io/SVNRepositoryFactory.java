// Stand-in for the SVN client library: opens a repository session for a URL.
package org.tmatesoft.svn.core.io;

import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.io.fs.FSRepository;

public final class SVNRepositoryFactory {

    private SVNRepositoryFactory() {
    }

    /** An FSRepository for a file:// URL, else an SVNRepository. Nothing is contacted yet. */
    public static SVNRepository create(SVNURL url) {
        return "file".equals(url.getProtocol()) ? new FSRepository(url) : new SVNRepository(url);
    }
}
