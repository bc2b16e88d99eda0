// Stand-in for the SVN client library: the default debug log (logs nothing).
package org.tmatesoft.svn.util;

public final class SVNDebugLog {

    private static final ISVNDebugLog DEFAULT = new ISVNDebugLog() {
    };

    private SVNDebugLog() {
    }

    public static ISVNDebugLog getDefaultLog() {
        return DEFAULT;
    }
}
