// Stand-in for the SVN client library: the user's Subversion configuration directory.
package org.tmatesoft.svn.core.wc;

import java.io.File;

public final class SVNWCUtil {

    private SVNWCUtil() {
    }

    /** ~/.subversion */
    public static File getDefaultConfigurationDirectory() {
        return new File(System.getProperty("user.home"), ".subversion");
    }
}
