// Stand-in for the SVN client library: revision number checks.
package org.tmatesoft.svn.core.wc;

public final class SVNRevision {

    private SVNRevision() {
    }

    public static boolean isValidRevisionNumber(long revision) {
        return revision >= 0;
    }
}
