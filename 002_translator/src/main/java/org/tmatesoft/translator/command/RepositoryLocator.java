package org.tmatesoft.translator.command;

import java.io.File;

import org.eclipse.jgit.lib.RepositoryCache.FileKey;
import org.eclipse.jgit.util.FS;

public final class RepositoryLocator {

    private RepositoryLocator() {
    }

    /**
     * The Git directory of a bare repository or of a work tree, or null when the directory is
     * neither.
     */
    public static File findGitDir(File dir) {
        if (FileKey.isGitRepository(dir, FS.DETECTED)) {
            return dir;
        }
        File dotGit = new File(dir, ".git");
        return FileKey.isGitRepository(dotGit, FS.DETECTED) ? dotGit : null;
    }
}
