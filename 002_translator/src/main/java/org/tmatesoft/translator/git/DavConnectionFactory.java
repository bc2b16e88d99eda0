/*
 * SVNKit HTTP connection factory that lets the caller choose whether DAV connections cache data in
 * a given directory.
 */
package org.tmatesoft.translator.git;

import java.io.File;

import org.tmatesoft.svn.core.internal.io.dav.http.HTTPConnection;
import org.tmatesoft.svn.core.internal.io.dav.http.IHTTPConnection;
import org.tmatesoft.svn.core.internal.io.dav.http.IHTTPConnectionFactory;
import org.tmatesoft.svn.core.io.SVNRepository;

class DavConnectionFactory implements IHTTPConnectionFactory {

	final boolean useCache;
	final File cacheDir;
	final SubGitRepository repository;

	DavConnectionFactory(SubGitRepository repository, boolean useCache, File cacheDir) {
		this.repository = repository;
		this.useCache = useCache;
		this.cacheDir = cacheDir;
	}

	public boolean useSendAllForDiff(SVNRepository repository) {
		return false;
	}

	public IHTTPConnection createHTTPConnection(SVNRepository repository) {
		// The encoding comes from the svnkit.http.encoding system property and falls back to
		// UTF-8. The cache directory is handed over only when caching is on, so with useCache
		// false the connection gets null and false.
		String encoding = System.getProperty("svnkit.http.encoding", "UTF-8");

		return new HTTPConnection(repository, encoding, useCache ? cacheDir : null, useCache);
	}

}
