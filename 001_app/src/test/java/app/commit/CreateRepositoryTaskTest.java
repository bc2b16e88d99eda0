/*
 * Tests creating an SVN remote in a Git repository with the standard trunk, branches and tags
 * layout. One test creates the remote, reopens the repository and checks the stored URL, branch
 * mapping, remote name and options. The other test checks three cases. Repeating the creation is
 * skipped when asked and refused otherwise, and an unreachable URL is rejected without adding a
 * remote.
 */
package app.commit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.mibelio.core.BranchInfo;
import app.mibelio.core.MibeLioRepository;
import app.mibelio.core.RefFilter;
import app.mibelio.errors.AppException;

class CreateRepositoryTaskTest {

    @TempDir
    File tmp;

    /**
     * Maps trunk and each branch under refs/remotes/svn and each tag under refs/remote-tags/svn,
     * with one ref for each directory matched by the star.
     */
    private static RefFilter standardLayout() {
        return new RefFilter(new Ancestor("trunk:refs/remotes/svn/trunk"),
                new Ancestor("branches/*:refs/remotes/svn/branches/*"),
                new Ancestor("tags/*:refs/remote-tags/svn/tags/*"));
    }

    private CreateRepositoryTask task(MibeLioRepository repo, SvnUrl url) {
        return new CreateRepositoryTask(repo, url, standardLayout(), TransportType.SVN,
                new Options(true, false, false, false, false));
    }

    @Test
    void createsRepositoryWithRemoteAndMetadata() throws Exception {
        SvnUrl url = SvnRepos.create(new File(tmp, "svn"), "trunk");
        File dir = new File(tmp, "git");
        MibeLioRepository repo = MibeLioRepository.open(dir, null, FileSystemAccess.DEFAULT);
        CreateRepositoryTask create = task(repo, url);
        create.setStrict(true);
        create.setRequireReachable(true);
        // The results are checked only after closing and reopening the repository, so they must
        // have been stored.
        create.run(null);
        repo.close();

        MibeLioRepository reopened = MibeLioRepository.open(dir, null, FileSystemAccess.DEFAULT);
        assertFalse(reopened.isBare());
        BranchInfo remote = reopened.getSvnConfig().getBranch(TransportType.SVN);
        assertEquals(url, remote.getSvnUrl());
        // A path under branches/b1 resolves to that branch's mapping even though the repository
        // holds only trunk.
        assertEquals("branches/b1:refs/remotes/svn/branches/b1",
                remote.getIndex().resolve("branches/b1/src/A.java").toString());
        assertEquals(url.toString(), reopened.getSvnUrlString());
        assertTrue(reopened.matchesMapping(TransportType.SVN));
        assertFalse(reopened.getSvnOptions().isRaw());
        assertEquals("svn", remote.getName());
        assertEquals(1, reopened.getSvnConfig().getRemotes().size());
        reopened.close();
    }

    @Test
    void keepsAnExistingRemoteAndRefusesUnreachableOrDuplicateOnes() throws Exception {
        SvnUrl url = SvnRepos.create(new File(tmp, "svn"));
        File dir = new File(tmp, "git");
        MibeLioRepository repo = MibeLioRepository.open(dir, null, FileSystemAccess.DEFAULT);
        task(repo, url).run(null);

        CreateRepositoryTask again = task(repo, url);
        // With skipExisting set, a second creation for the same URL and transport returns without
        // error and adds no remote.
        again.setSkipExisting(true);
        again.run(null);
        assertEquals(1, repo.getSvnConfig().getRemotes().size());

        // Without that setting, the same creation fails with a message saying the remote already
        // exists.
        AppException duplicate = assertThrows(AppException.class, () -> task(repo, url).run(null));
        assertTrue(duplicate.getMessage().contains("already exists"), duplicate.getMessage());

        // A different transport and a path missing from the repository, with reachability
        // required, must fail and leave the single remote in place.
        CreateRepositoryTask unreachable = new CreateRepositoryTask(repo, url.appendPath("missing"),
                standardLayout(), new TransportType("other"), new Options(true, false, false, false, false));
        unreachable.setRequireReachable(true);
        assertThrows(AppException.class, () -> unreachable.run(null));
        assertEquals(1, repo.getSvnConfig().getRemotes().size());
        repo.close();
    }
}
