/*
 * Wraps an SVNKit SVNURL with factories and helpers that build derived URLs. Each helper returns a
 * new SvnUrl and never alters the wrapped value. SVNException from SVNKit is rethrown as
 * SvnRemoteException, which @SneakyThrows lets pass undeclared; withCredentials declares it
 * instead. Several helpers go through create, which turns an empty host or path into null and
 * passes -1 when the URL has no explicit port.
 */
package app.commit;

import java.io.File;

import lombok.SneakyThrows;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.util.SVNPathUtil;

import app.mibelio.errors.SvnRemoteException;

public class SvnUrl {
	private final SVNURL url;
	
	@SneakyThrows
	public static SvnUrl fromDecoded(String urlValue) {
			try {
				SVNURL url = SVNURL.parseURIDecoded(urlValue);
				return new SvnUrl(url);
			} catch (SVNException e) {
				throw new SvnRemoteException(e);
			}
	}	

	@SneakyThrows
	public static SvnUrl fromEncoded(String urlValue) {
			try {
				SVNURL url = SVNURL.parseURIEncoded(urlValue);
				return new SvnUrl(url);
			} catch (SVNException e) {
				throw new SvnRemoteException(e);
			}
	}	
	
	@SneakyThrows
	public static SvnUrl fromFile(File file) {
			try {
				SVNURL url = SVNURL.fromFile(file);
				return new SvnUrl(url);
			} catch (SVNException e) {
				throw new SvnRemoteException(e);
			}
	}
	
	public static SvnUrl wrap(SVNURL url) {
		return new SvnUrl(url);
	}
	
	@SneakyThrows
	public static SvnUrl create(String scheme, String userInfo, String host, int port, String path, boolean isPathEncoded) {
			// Empty strings become null, so SVNURL.create sees an absent path or host rather than
			// an empty one; getRoot relies on this by passing "".
			if (path != null && path.length() == 0) {
				path = null;
			}
			if (host != null && host.length() == 0) {
				host = null;
			}
			try {
				return wrap(SVNURL.create(scheme, userInfo, host, port, path, isPathEncoded));
			} catch (SVNException e) {
				throw new SvnRemoteException(e);
			}
	}
	
	/**
	 * Hosts compare case-insensitively, and a null host matches only another null host; path and
	 * user info play no part.
	 */
	public static boolean sameLocation(SvnUrl first, SvnUrl second) {
		if (first.getPort() != second.getPort()) {
			return false;
		}
		if (first.getHost() == null) {
			if (second.getHost() != null) {
				return false;
			}
		} else if (!first.getHost().equalsIgnoreCase(second.getHost())) {
			return false;
		}
		if (!first.getProtocol().equals(second.getProtocol())) {
			return false;
		}
		return true;
	}
	
	/**
	 * Carries oldFullUrl's position relative to oldBaseUrl over to newBaseUrl. For example, with
	 * old base /repo/branches/b1 and old full /repo/trunk/x, the common ancestor is /repo, oldTail
	 * is /branches/b1 and relativePath is /trunk/x. The new base /mirror/branches/b1 ends with
	 * that tail, which leaves /mirror, so the result path is /mirror/trunk/x. Returns null when
	 * the old URLs differ in protocol, host or port, or when the new base lacks the tail.
	 */
	@SneakyThrows
	public static SvnUrl rebase(SvnUrl oldBaseUrl, SvnUrl oldFullUrl, SvnUrl newBaseUrl) {
			if (!sameLocation(oldFullUrl, oldBaseUrl)) {
				return null;
			}
			String oldFullPath = oldFullUrl.getPath();
			String oldBasePath = oldBaseUrl.getPath();
			String oldCommonPath = SVNPathUtil.getCommonPathAncestor(oldFullPath, oldBasePath); 
			String oldTail = oldBasePath.substring(oldCommonPath.length());
			String relativePath = oldFullPath.substring(oldCommonPath.length());
			String newBasePath = newBaseUrl.getPath();
			if (!newBasePath.endsWith(oldTail)) {
				return null;
			}
			String basePartOfNewBasePath = newBasePath.substring(0, newBasePath.length() - oldTail.length());
			StringBuilder newFullPath = new StringBuilder();
			newFullPath.append(basePartOfNewBasePath);
			// A separator is inserted only when neither part already has one at the join.
			if (!basePartOfNewBasePath.endsWith("/") && !relativePath.startsWith("/")) {
				newFullPath.append("/");
			}
			newFullPath.append(relativePath);
			SVNURL base = newBaseUrl.url;
			try {
				
				// Protocol, user info, host and port come from newBaseUrl, and the joined path is
				// passed as decoded.
				return new SvnUrl(
						SVNURL.create(
								base.getProtocol(), 
								base.getUserInfo(), 
								base.getHost(), 
								base.hasPort() ? base.getPort() : -1, 
								newFullPath.toString(),
								false));
			} catch (SVNException e) {
				throw new SvnRemoteException(e);
			}
	}
	
	private SvnUrl(SVNURL value) {
		this.url = value;
	}

	@Override
	public String toString() {
		return url.toString();
	}
	
	public int hashCode() {
		return url.hashCode();
	}
	
	/**
	 * Equality needs the exact same class and equal wrapped SVNURLs, in line with hashCode.
	 */
	public boolean equals(Object another) {
		if (another == null || another.getClass() != getClass()) {
			return false;
		}
		return url.equals(((SvnUrl) another).url);
	}

	public String getHost() {
		return url.getHost();
	}

	/**
	 * Returns the text before the first colon of the user info, the whole user info when there is
	 * no colon, or null when there is no user info.
	 */
	public String getUserName() {
		String userInfo = url.getUserInfo();
		if (userInfo == null) {
			return null;
		}
		int index = userInfo.indexOf(':');
		if (index == -1) { return userInfo; }
		return userInfo.substring(0, index);
	}

	public String getPath() {
		return url.getPath();
	}

	public String getProtocol() {
		return url.getProtocol();
	}

	public int getPort() {
		return url.getPort();
	}

	public String getUserInfo() {
		return url.getUserInfo();
	}
	
	public boolean hasPort() {
		return url.hasPort();
	}

	public SVNURL getUrl() {
		return url;
	}
	
	public SvnUrl appendPath(String path) {
		return appendPath(path, false);
	}

	@SneakyThrows
	public SvnUrl appendPath(String path, boolean isEncoded) {
			try {
				return new SvnUrl(url.appendPath(path, isEncoded));
			} catch (SVNException ex) {
				throw new SvnRemoteException(ex);
			}
	}
	
	/**
	 * Returns null for an empty path, when removeTail yields null, or for a file URL whose parent
	 * path would be empty.
	 */
	@SneakyThrows
	public SvnUrl getParent() {
			String path = getPath();
			if (path.length() == 0) {
				return null;
			}
			String parentPath = SVNPathUtil.removeTail(path);
			if (parentPath == null || ("file".equals(getProtocol()) && parentPath.length() == 0)) {
				return null;
			}
			try {
				return new SvnUrl(url.removePathTail());
			} catch (SVNException ex) {
				throw new SvnRemoteException(ex);
			}
	}
	
	/**
	 * Keeps protocol, user info, host and port; the empty path becomes null inside create.
	 */
	public SvnUrl getRoot() {
		return create(
				getProtocol(),
				getUserInfo(),
				getHost(),
				hasPort() ? getPort() : -1,
				"",
				true
				);		
	}

	/**
	 * Drops only the user info; protocol, host, port and path are kept.
	 */
	public SvnUrl getHostRoot() {
		return create(
				getProtocol(),
				null,
				getHost(),
				hasPort() ? getPort() : -1,
				getPath(),
				true
				);		
	}
	
	// Do not change password. Just set it as is.
	public SvnUrl withCredentials (String name, String password) throws SvnRemoteException {
		// A URL with no host cannot carry user info, so a null or empty host is refused here.
		String host = getHost();
		if (host == null || host.length() == 0) {
			throw new SvnRemoteException("Impossible to set username and password without setting host. Do you use local repository?");
		}
		// A null name leaves user info null and ignores the password; otherwise user info is the
		// name, or name:password when a password is given.
		StringBuilder userInfo = null;
		if (name != null) {
			userInfo = new StringBuilder();
			userInfo.append(name);
			if (password != null) {
				userInfo = userInfo.append(":").append(password);
			}
		}
		return create(
				getProtocol(),
				userInfo == null ? null : userInfo.toString(),
				host,
				hasPort() ? getPort() : -1,
				getPath(),
				true
				);
	}
	
	/**
	 * The path is passed as already encoded, and an empty path becomes null in create.
	 */
	public SvnUrl withPath(String path) {
		return create(
				getProtocol(),
				getUserInfo(),
				getHost(),
				hasPort() ? getPort() : -1,
				path,
				true
				);
	}
	
	public static boolean isValid(String url) {
       return SVNPathUtil.isURL(url);
	}
	
	public String toDecodedString() {
		return url.toDecodedString();
	}
}
