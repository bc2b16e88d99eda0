// Stand-in for the SVN client library: Subversion error codes.
package org.tmatesoft.svn.core;

import java.util.HashMap;
import java.util.Map;

/**
 * A Subversion error code. There is one instance per number, so codes compare with ==.
 */
public final class SVNErrorCode {

    private static final Map<Integer, SVNErrorCode> CODES = new HashMap<>();

    public static final SVNErrorCode BAD_URL = byNumber(125002);
    public static final SVNErrorCode BAD_DATE = byNumber(125003);
    public static final SVNErrorCode XML_MALFORMED = byNumber(130003);
    public static final SVNErrorCode FS_PATH_SYNTAX = byNumber(160005);
    public static final SVNErrorCode FS_NOT_FOUND = byNumber(160013);
    public static final SVNErrorCode FS_NOT_DIRECTORY = byNumber(160016);
    public static final SVNErrorCode FS_CONFLICT = byNumber(160024);
    public static final SVNErrorCode FS_TXN_OUT_OF_DATE = byNumber(160028);
    public static final SVNErrorCode FS_OUT_OF_DATE = byNumber(160042);
    public static final SVNErrorCode RA_ILLEGAL_URL = byNumber(170000);
    public static final SVNErrorCode RA_NOT_AUTHORIZED = byNumber(170001);
    public static final SVNErrorCode RA_DAV_REQUEST_FAILED = byNumber(175002);
    public static final SVNErrorCode BASE = byNumber(200000);
    public static final SVNErrorCode CHECKSUM_MISMATCH = byNumber(200014);
    public static final SVNErrorCode CANCELLED = byNumber(200015);
    public static final SVNErrorCode MERGEINFO_PARSE_ERROR = byNumber(200020);
    public static final SVNErrorCode AUTHN_FAILED = byNumber(215004);

    private final int code;

    private SVNErrorCode(int code) {
        this.code = code;
    }

    /**
     * The code with this number; a number not listed above gets its own instance on first use.
     */
    public static synchronized SVNErrorCode byNumber(int code) {
        return CODES.computeIfAbsent(code, SVNErrorCode::new);
    }

    public int getCode() {
        return code;
    }

    public boolean isAuthentication() {
        return this == RA_NOT_AUTHORIZED || this == AUTHN_FAILED;
    }

    @Override
    public String toString() {
        return "E" + code;
    }
}
