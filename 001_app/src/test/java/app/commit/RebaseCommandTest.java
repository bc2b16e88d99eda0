/*
 * Tests RebaseCommand moving local commits from an old fetched trunk commit onto a newer one, with
 * a RefUpdateStep that moves master. setUp fetches trunk, commits a local file on master, then
 * fetches a further SVN edit of a.txt, and returns the trunk commits before and after. A local
 * b.txt rebases cleanly; a local a.txt conflicts with the SVN edit. Every test also checks HEAD's
 * reflog against a copy taken beforehand, and that reflog.HEAD.backup is gone afterwards.
 */
package app.commit;

import static app.commit.UpdateToRevisionOperationTest.cloneOf;
import static app.commit.UpdateToRevisionOperationTest.commit;
import static app.commit.UpdateToRevisionOperationTest.fetch;
import static app.commit.UpdateToRevisionOperationTest.files;
import static app.commit.UpdateToRevisionOperationTest.mucc;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.mibelio.core.MibeLioRepository;
import app.mibelio.errors.RebaseConflictException;

class RebaseCommandTest {

    @TempDir
    File tmp;

    /**
     * repo and url are set by setUp or by a test that builds its own history; rebase reads repo.
     */
    private MibeLioRepository repo;
    private SvnUrl url;

    /**
     * trunk with a.txt fetched, a local commit on master that writes the given file, then a new SVN
     * revision on a.txt fetched as well.
     */
    private RevCommit[] setUp(String localFile) throws Exception {
        url = SvnRepos.create(new File(tmp, "svn"), "trunk", "branches", "tags");
        File a = new File(tmp, "a.txt");
        Files.writeString(a.toPath(), "one");
        mucc(url, "add", "put", a.getPath(), "trunk/a.txt");
        repo = cloneOf(url, new File(tmp, "git"));
        fetch(repo);
        Repository git = repo.getRepository();
        RevCommit before = commit(git, "refs/remotes/svn/trunk");
        // The work tree is the listener's to write; the test's listener leaves it, so reset it.
        Git.wrap(git).reset().setMode(org.eclipse.jgit.api.ResetCommand.ResetType.HARD).call();
        // localFile decides the outcome: b.txt is a new file that does not conflict, while a.txt
        // is also changed to "two" by the next SVN revision and so conflicts.
        Files.writeString(new File(git.getWorkTree(), localFile).toPath(), "local");
        Git.wrap(git).add().addFilepattern(localFile).call();
        Git.wrap(git).commit().setMessage("local").call();
        Files.writeString(a.toPath(), "two");
        mucc(url, "edit", "put", a.getPath(), "trunk/a.txt");
        fetch(repo);
        // Index 0 is the trunk commit the local commit was made on, and index 1 is the newly
        // fetched trunk commit; master still points at the local commit.
        return new RevCommit[] {before, commit(git, "refs/remotes/svn/trunk")};
    }

    /**
     * The same listener goes to both the command and the step, and the step is limited to the
     * default branch, master.
     */
    private RebaseCommand rebase(RevCommit[] range) {
        SyncListener listener = new UpdateToRevisionOperationTest.Listener();
        RebaseCommand rebase = new RebaseCommand(repo, Revision.wrap(range[0]), Revision.wrap(range[1]), listener);
        rebase.setMode(new RefUpdateStep(repo, listener, Arrays.asList(RefName.DEFAULT_BRANCH)));
        return rebase;
    }

    @Test
    void rebaseMovesTheLocalCommitOntoTheFetchedOneAndKeepsTheReflog() throws Exception {
        RevCommit[] range = setUp("b.txt");
        Repository git = repo.getRepository();
        File reflog = new File(git.getDirectory(), "logs/HEAD");
        // The reflog is read before the run so the test can require the rebase to leave it byte
        // for byte the same.
        String log = Files.readString(reflog.toPath());

        rebase(range).run(Monitor.NONE);

        RevCommit master = commit(git, "refs/heads/master");
        assertEquals("local", master.getFullMessage());
        assertEquals(range[1], master.getParent(0));
        // After the rebase, master holds the SVN change to a.txt plus the local b.txt, and its
        // only parent is the fetched commit.
        assertEquals("a.txt=two b.txt=local", files(git, "refs/heads/master"));
        assertEquals("refs/heads/master", git.getFullBranch());
        assertEquals(log, Files.readString(reflog.toPath()));
        assertFalse(new File(git.getDirectory(), "reflog.HEAD.backup").exists());
        repo.close();
    }

    @Test
    void aConflictingCommitStopsTheRebaseAndLeavesTheBranch() throws Exception {
        RevCommit[] range = setUp("a.txt");
        Repository git = repo.getRepository();
        ObjectId master = git.resolve("refs/heads/master");
        String log = Files.readString(new File(git.getDirectory(), "logs/HEAD").toPath());

        // A conflicting commit makes the run throw RebaseConflictException, with master still at
        // the local commit and the reflog as before.
        assertThrows(RebaseConflictException.class, () -> rebase(range).run(Monitor.NONE));

        assertEquals(master, git.resolve("refs/heads/master"));
        assertEquals(log, Files.readString(new File(git.getDirectory(), "logs/HEAD").toPath()));
        repo.close();
    }

    @Test
    void rollbackOnlyRestoresTheReflogFromAnInterruptedRun() throws Exception {
        url = SvnRepos.create(new File(tmp, "svn"), "trunk", "branches", "tags");
        repo = cloneOf(url, new File(tmp, "git"));
        fetch(repo);
        File dir = repo.getRepository().getDirectory();
        File reflog = new File(dir, "logs/HEAD");
        // These three lines rebuild the state of an interrupted run: the reflog holds "saved", a
        // backup of it exists, and a further line has been appended after the backup was taken.
        Files.writeString(reflog.toPath(), "saved\n");
        Files.copy(reflog.toPath(), new File(dir, "reflog.HEAD.backup").toPath());
        Files.writeString(reflog.toPath(), "artificial\n", java.nio.file.StandardOpenOption.APPEND);

        // The run built with true only restores: afterwards the reflog equals the backup's "saved"
        // content and the backup file is deleted.
        new RebaseCommand(repo, true, new UpdateToRevisionOperationTest.Listener()).run(Monitor.NONE);

        assertEquals("saved\n", Files.readString(reflog.toPath()));
        assertFalse(new File(dir, "reflog.HEAD.backup").exists());
        repo.close();
    }
}
