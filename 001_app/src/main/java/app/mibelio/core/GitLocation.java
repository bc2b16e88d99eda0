package app.mibelio.core;

import java.io.File;
import java.io.IOException;

import org.eclipse.jgit.dircache.DirCache;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.RepositoryCache;
import org.eclipse.jgit.util.FS;

import app.commit.RefName;
import app.mibelio.errors.AppException;

/**
 * Where a repository lies on disk: the directory it was opened at, its Git directory, its work
 * tree (none when bare) and the directory of the SVN metadata inside the Git directory.
 */
public class GitLocation {

    private final File root;
    private final File gitDir;
    private final File workTree;
    private boolean exists;
    private DirCache index;

    private GitLocation(File root, File gitDir, File workTree) {
        this.root = root;
        this.gitDir = gitDir;
        this.workTree = workTree;
        refresh();
    }

    /**
     * A repository with a work tree at dir and its Git directory at dir/.git.
     */
    public static GitLocation openWorkTree(File dir) {
        return new GitLocation(dir, new File(dir, Constants.DOT_GIT), dir);
    }

    /**
     * A bare repository whose Git directory is dir itself.
     */
    public static GitLocation openBare(File dir) {
        return new GitLocation(dir, dir, null);
    }

    /**
     * Whether a Git repository was found here when the location was made or last refreshed.
     */
    public boolean exists() {
        return exists;
    }

    public void refresh() {
        exists = RepositoryCache.FileKey.isGitRepository(gitDir, FS.DETECTED);
    }

    public File getRoot() {
        return root;
    }

    /**
     * The Git directory.
     */
    public File getDirectory() {
        return gitDir;
    }

    public File getWorkTree() {
        return workTree;
    }

    /**
     * A file of the work tree, or null in a bare repository.
     */
    public File toFile(String path) {
        return workTree == null ? null : new File(workTree, path);
    }

    /**
     * The submodules file of the work tree, or null in a bare repository.
     */
    public File getSubmodulesFile() {
        return toFile(".gitsvnextmodules");
    }

    /**
     * The SVN metadata file: what was fetched from each remote.
     */
    public File getPrimaryStateFile() {
        return new File(getMetaDir(), "metadata");
    }

    /**
     * The repository's config, which holds its SVN remotes.
     */
    public File getSecondaryStateFile() {
        return new File(gitDir, Constants.CONFIG);
    }

    public File getMetaDir() {
        return new File(gitDir, "svn");
    }

    /**
     * The log file of a ref: the one JGit keeps under the Git directory's "logs".
     */
    public File fileFor(RefName ref) {
        return new File(new File(gitDir, Constants.LOGS), ref.getName());
    }

    /**
     * The path of a work-tree file as the index names it.
     */
    public String relativize(File file) {
        return PathUtil.relativize(workTree, file);
    }

    /**
     * Whether the index holds the file. The index is read once and again only when it changed on
     * disk.
     */
    public boolean isTracked(File file) {
        String path = relativize(file);
        if (path == null || path.isEmpty()) {
            return false;
        }
        try {
            if (index == null) {
                index = DirCache.read(new File(gitDir, "index"), FS.DETECTED);
            } else if (index.isOutdated()) {
                index.read();
            }
            return index.findEntry(path) >= 0;
        } catch (IOException e) {
            throw AppException.wrap(e);
        }
    }
}
