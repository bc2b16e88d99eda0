// Stand-in for the SVN client library: finds a local repository on disk.
package org.tmatesoft.svn.core.internal.io.fs;

import java.io.File;

public final class FSFS {

    private FSFS() {
    }

    /**
     * The repository directory that contains path (a directory with a "format" file and a "db"
     * directory), walking up from path; null when there is none. A host gives a "//host" share path.
     */
    public static String findRepositoryRoot(String host, String path) {
        File dir = new File(host == null ? path : "//" + host + path).getAbsoluteFile();
        while (dir != null) {
            if (new File(dir, "format").isFile() && new File(dir, "db").isDirectory()) {
                return dir.getPath();
            }
            dir = dir.getParentFile();
        }
        return null;
    }
}
