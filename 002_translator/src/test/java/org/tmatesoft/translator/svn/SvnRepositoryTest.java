/*
 * Checks the file layout SvnRepository reports for a repository directory, and how it finds the
 * Subversion repository that a bare Git repository's svn-remote URL points to. The layout test
 * expects the config under conf to be named after the working area, no passwd file, and hook file
 * names that depend on the operating system, with .cmd on Windows. The lookup test builds a
 * directory with only db and format and first expects InvalidRepositoryException while the Git
 * config has no svn-remote url.
 */
package org.tmatesoft.translator.svn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Path;

import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.StoredConfig;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.tmatesoft.translator.util.InvalidRepositoryException;
import org.tmatesoft.translator.util.OperatingSystem;

class SvnRepositoryTest {

    @TempDir
    Path tmp;

    @Test
    void layoutOfAnSvnRepositoryDirectory() throws Exception {
        File dir = tmp.toFile().getCanonicalFile();
        SvnRepository svn = SvnRepository.fromCanonicalPath(new File(dir, "x/.."));
        File area = svn.getSubgitDir();
        assertEquals(dir, area.getParentFile());
        assertEquals(new File(dir, "conf/" + area.getName() + ".conf"), svn.getConfigFile());
        assertEquals(new File(dir, "conf/authors.txt"), svn.getAuthorsFile());
        assertNull(svn.getPasswdFile());
        assertEquals(new File(dir, "db/uuid"), svn.getUuidFile());
        assertEquals(new File(area, "daemon.pid"), svn.getDaemonPidFile());
        assertEquals(new File(dir, "hooks/pre-commit.cmd"), svn.getPreCommitHookFile(OperatingSystem.WINDOWS));
        assertEquals(new File(dir, "hooks/post-commit"), svn.getPostCommitHookFile(OperatingSystem.UNIX));
    }

    @Test
    void findsTheSvnRepositoryOfAGitRepository() throws Exception {
        // Canonical because the directory returned by fromGitRepository is compared with it by
        // equals.
        File svnDir = new File(tmp.toFile(), "svn").getCanonicalFile();
        new File(svnDir, "db").mkdirs();
        new File(svnDir, "format").createNewFile();
        File gitDir = new File(tmp.toFile(), "git.git");
        Repository git = new FileRepositoryBuilder().setGitDir(gitDir).setBare().build();
        git.create(true);
        assertThrows(InvalidRepositoryException.class, () -> SvnRepository.fromGitRepository(gitDir));

        StoredConfig config = git.getConfig();
        // The URL points at /trunk, which does not exist on disk, yet the expected result is the
        // repository directory itself.
        config.setString("svn-remote", "svn", "url", "file://" + svnDir.getPath() + "/trunk");
        config.save();
        git.close();
        assertEquals(svnDir, SvnRepository.fromGitRepository(gitDir).getRepositoryDir());
    }
}
