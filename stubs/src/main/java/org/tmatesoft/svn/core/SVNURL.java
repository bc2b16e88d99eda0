// Stand-in for the SVN client library: a repository URL.
package org.tmatesoft.svn.core;

import java.io.File;

import org.tmatesoft.svn.core.internal.util.SVNEncodingUtil;

/**
 * An immutable, canonical repository URL: lower-case protocol and host, no default port, and a
 * path without empty or "." segments and without a trailing slash ("" for the server root).
 * The host of a local URL (file:///repo) is "".
 */
public final class SVNURL {

    private final String protocol;
    private final String userInfo;
    private final String host;
    private final int port;
    private final String path;
    private final String encodedPath;

    private SVNURL(String protocol, String userInfo, String host, int port, String path) {
        this.protocol = protocol;
        this.userInfo = userInfo;
        this.host = host;
        this.port = port;
        this.path = path;
        this.encodedPath = SVNEncodingUtil.uriEncode(path);
    }

    public static SVNURL parseURIEncoded(String url) throws SVNException {
        return parse(url, true);
    }

    public static SVNURL parseURIDecoded(String url) throws SVNException {
        return parse(url, false);
    }

    public static SVNURL fromFile(File file) throws SVNException {
        String path = file.getAbsoluteFile().toPath().normalize().toString().replace(File.separatorChar, '/');
        return create("file", null, null, -1, path.startsWith("/") ? path : "/" + path, false);
    }

    /**
     * @param host null or "" for none
     * @param port -1 for the protocol's default
     * @param path null or "" for the server root
     */
    public static SVNURL create(String protocol, String userInfo, String host, int port, String path,
                                boolean uriEncoded) throws SVNException {
        // Any protocol of valid syntax is accepted here, whereas the SVN client library's SVNURL
        // rejects protocols other than svn, svn+ tunnels, http, https and file with BAD_URL.
        if (protocol == null || !protocol.matches("[a-zA-Z][a-zA-Z0-9+.-]*")) {
            throw SVNException.create(SVNErrorCode.BAD_URL, "Malformed URL protocol '" + protocol + "'");
        }
        protocol = protocol.toLowerCase();
        String decoded = path == null ? "" : uriEncoded ? SVNEncodingUtil.uriDecode(path) : path;
        StringBuilder canonical = new StringBuilder();
        for (String segment : decoded.split("/")) {
            if (!segment.isEmpty() && !segment.equals(".")) {
                canonical.append('/').append(segment);
            }
        }
        if (port == defaultPort(protocol)) {
            port = -1;
        }
        return new SVNURL(protocol, userInfo, host == null ? "" : host.toLowerCase(), port, canonical.toString());
    }

    private static SVNURL parse(String url, boolean uriEncoded) throws SVNException {
        int separator = url == null ? -1 : url.indexOf("://");
        if (separator <= 0) {
            throw SVNException.create(SVNErrorCode.BAD_URL, "Malformed URL '" + url + "'");
        }
        String rest = url.substring(separator + 3);
        int slash = rest.indexOf('/');
        String authority = slash < 0 ? rest : rest.substring(0, slash);
        String userInfo = null;
        int at = authority.lastIndexOf('@');
        if (at >= 0) {
            userInfo = authority.substring(0, at);
            authority = authority.substring(at + 1);
        }
        int port = -1;
        int colon = authority.lastIndexOf(':');
        if (colon >= 0 && authority.indexOf(']', colon) < 0) {
            try {
                port = Integer.parseInt(authority.substring(colon + 1));
            } catch (NumberFormatException e) {
                throw SVNException.create(SVNErrorCode.BAD_URL, "Malformed URL port in '" + url + "'");
            }
            authority = authority.substring(0, colon);
        }
        return create(url.substring(0, separator), userInfo, authority, port, slash < 0 ? "" : rest.substring(slash),
                uriEncoded);
    }

    private static int defaultPort(String protocol) {
        switch (protocol) {
            case "svn": return 3690;
            case "http": return 80;
            case "https": return 443;
            case "file": return 0;
            default: return protocol.startsWith("svn+ssh") ? 22 : -1;
        }
    }

    public String getProtocol() {
        return protocol;
    }

    public String getUserInfo() {
        return userInfo;
    }

    public String getHost() {
        return host;
    }

    /** The explicit port, or the protocol's default. */
    public int getPort() {
        return port >= 0 ? port : defaultPort(protocol);
    }

    /** True when the URL names a port other than the protocol's default. */
    public boolean hasPort() {
        return port >= 0;
    }

    /** The decoded path, "" or starting with "/". */
    public String getPath() {
        return path;
    }

    public String getURIEncodedPath() {
        return encodedPath;
    }

    public SVNURL appendPath(String segment, boolean uriEncoded) throws SVNException {
        if (segment == null || segment.isEmpty()) {
            return this;
        }
        String decoded = uriEncoded ? SVNEncodingUtil.uriDecode(segment) : segment;
        return create(protocol, userInfo, host, port, path + "/" + decoded, false);
    }

    public SVNURL removePathTail() throws SVNException {
        return create(protocol, userInfo, host, port, path.substring(0, Math.max(0, path.lastIndexOf('/'))), false);
    }

    public String toDecodedString() {
        return prefix() + path;
    }

    private String prefix() {
        return protocol + "://" + (userInfo == null ? "" : userInfo + "@") + host + (port >= 0 ? ":" + port : "");
    }

    @Override
    public String toString() {
        return prefix() + encodedPath;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SVNURL && toString().equals(o.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }
}
