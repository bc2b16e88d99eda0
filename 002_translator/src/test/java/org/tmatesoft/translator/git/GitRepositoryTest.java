/*
 * Checks the paths GitRepository derives from a repository directory: a working area directly
 * inside it holding config, .run/config, authors.txt and passwd, db/uuid in the repository
 * directory itself, and no post-commit hook file on UNIX.
 */
package org.tmatesoft.translator.git;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.tmatesoft.translator.util.OperatingSystem;

class GitRepositoryTest {

    @TempDir
    Path tmp;

    @Test
    void layoutOfAGitRepositoryDirectory() throws Exception {
        File dir = tmp.toFile().getCanonicalFile();
        // The x/.. suffix, where x does not exist, makes the test also check that the path is
        // normalized, since the area's parent must equal the canonical dir.
        GitRepository git = GitRepository.fromDirectory(new File(dir, "x/.."));
        File area = git.getSubgitDir();
        assertEquals(dir, area.getParentFile());
        assertEquals(new File(area, "config"), git.getConfigFile());
        assertEquals(new File(area, ".run/config"), git.getRunConfigFile());
        assertEquals(new File(area, "authors.txt"), git.getAuthorsFile());
        assertEquals(new File(area, "passwd"), git.getPasswdFile());
        assertEquals(new File(dir, "db/uuid"), git.getUuidFile());
        assertNull(git.getPostCommitHookFile(OperatingSystem.UNIX));
    }
}
