/*
 * Tests that local Git commits are sent to an SVN repository as new revisions. A helper builds a
 * CommitOperation from a commit's parent tree and its own tree, against the trunk mapping and a
 * base revision. It then runs the operation and returns the revision it created. One test sends
 * four commits in order and checks the SVN log messages, listing, file contents and the copy
 * record of a rename, and then checks that fetching back yields the same tree. The other test
 * checks that an edit conflicting with a newer SVN change is refused and leaves the repository
 * unchanged.
 */
package app.commit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.mibelio.core.BranchRef;
import app.mibelio.core.MibeLioRepository;
import app.mibelio.errors.ConflictException;

class CommitOperationTest {

    @TempDir
    File tmp;

    private static final Ancestor TRUNK = new Ancestor("trunk:refs/remotes/svn/trunk");

    /**
     * Only the first parent serves as the base tree, and the commit message becomes the revision's
     * log message. base is the SVN revision the change was made against.
     */
    private static long send(MibeLioRepository repo, RevCommit commit, long base) throws Exception {
        BranchRef branch = repo.branchRef(repo.getSvnConfig().getBranch(TransportType.SVN));
        CommitOperation operation = new CommitOperation(repo, branch,
                Revision.wrap(new org.eclipse.jgit.revwalk.RevWalk(repo.getRepository()).parseCommit(commit.getParent(0)).getTree()),
                Revision.wrap(commit.getTree()), TRUNK, base);
        operation.setRepositoryUrl(branch.getLocation());
        operation.setCommitMessage(commit.getFullMessage());
        operation.run(Monitor.NONE);
        return operation.getNewRevision();
    }

    @Test
    void eachLocalCommitBecomesOneRevisionWithItsMessageAndTree() throws Exception {
        SvnUrl url = SvnRepos.create(new File(tmp, "svn"), "trunk", "branches", "tags");
        File text = new File(tmp, "t.txt");
        Files.writeString(text.toPath(), "one");
        UpdateToRevisionOperationTest.mucc(url, "files", "put", text.getPath(), "trunk/a.txt", "put", text.getPath(),
                "trunk/b.txt", "mkdir", "trunk/d", "put", text.getPath(), "trunk/d/c.txt");
        MibeLioRepository repo = UpdateToRevisionOperationTest.cloneOf(url, new File(tmp, "git"));
        UpdateToRevisionOperationTest.fetch(repo);
        Git git = new Git(repo.getRepository());
        File work = repo.getRepository().getWorkTree();
        git.reset().setMode(org.eclipse.jgit.api.ResetCommand.ResetType.HARD).setRef("HEAD").call();

        Files.writeString(new File(work, "new.txt").toPath(), "new");
        git.add().addFilepattern("new.txt").call();
        RevCommit added = git.commit().setMessage("add a file").call();
        Files.writeString(new File(work, "a.txt").toPath(), "two");
        git.add().addFilepattern("a.txt").call();
        RevCommit edited = git.commit().setMessage("edit a file").call();
        git.rm().addFilepattern("b.txt").call();
        RevCommit deleted = git.commit().setMessage("delete a file").call();
        // The rename is done by moving the file and staging its removal and addition, so the
        // commit shows a deleted d/c.txt and a new e.txt.
        Files.move(new File(work, "d/c.txt").toPath(), new File(work, "e.txt").toPath());
        git.rm().addFilepattern("d/c.txt").call();
        git.add().addFilepattern("e.txt").call();
        RevCommit renamed = git.commit().setMessage("rename a file").call();

        // Revision 2 is the one the setup's file commit created. Each send returns its new
        // revision, which becomes the base of the next send, so the four commits end at revision
        // 6.
        long revision = 2;
        for (RevCommit commit : new RevCommit[] {added, edited, deleted, renamed}) {
            revision = send(repo, commit, revision);
        }

        assertEquals(6, revision);
        assertEquals("rename a file", SvnRepos.svn("propget", "--revprop", "-r", "6", "svn:log", url.toString()));
        assertEquals("a.txt\ne.txt\nnew.txt", SvnRepos.svn("ls", url + "/trunk"));
        assertEquals("two", SvnRepos.svn("cat", url + "/trunk/a.txt"));
        String log = SvnRepos.svn("log", "-v", "-r", "6", url.toString());
        // The rename arrives as a copy of d/c.txt from revision 5, the revision just before it,
        // rather than as a plain addition.
        assertEquals(true, log.contains("A /trunk/e.txt (from /trunk/d/c.txt:5)"), log);
        // Moving the only file out of d leaves the directory empty, and the revision deletes the
        // directory itself.
        assertEquals(true, log.contains("D /trunk/d\n"), log);

        UpdateToRevisionOperationTest.fetch(repo);
        Repository back = repo.getRepository();
        assertEquals("rename a file", UpdateToRevisionOperationTest.commit(back, "refs/remotes/svn/trunk").getFullMessage());
        // The tree fetched back from revision 6 must match the local commit's tree exactly.
        assertEquals(renamed.getTree().getId(), UpdateToRevisionOperationTest.commit(back, "refs/remotes/svn/trunk").getTree().getId());
        repo.close();
    }

    @Test
    void aFileChangedInSvnSinceTheBaseRevisionIsAConflictAndNothingIsCommitted() throws Exception {
        SvnUrl url = SvnRepos.create(new File(tmp, "svn"), "trunk", "branches", "tags");
        File text = new File(tmp, "t.txt");
        Files.writeString(text.toPath(), "one");
        UpdateToRevisionOperationTest.mucc(url, "file", "put", text.getPath(), "trunk/a.txt");
        MibeLioRepository repo = UpdateToRevisionOperationTest.cloneOf(url, new File(tmp, "git"));
        UpdateToRevisionOperationTest.fetch(repo);
        Files.writeString(text.toPath(), "theirs");
        UpdateToRevisionOperationTest.mucc(url, "their edit", "put", text.getPath(), "trunk/a.txt");
        Git git = new Git(repo.getRepository());
        Files.writeString(new File(repo.getRepository().getWorkTree(), "a.txt").toPath(), "mine");
        git.add().addFilepattern("a.txt").call();
        RevCommit mine = git.commit().setMessage("my edit").call();

        // Base revision 2 predates their edit at revision 3, so sending a local edit of the same
        // file must throw.
        assertThrows(ConflictException.class, () -> send(repo, mine, 2));
        // Nothing was committed: the newest revision is still 3, and the file keeps their content.
        assertEquals("3", SvnRepos.svn("info", "--show-item", "revision", url.toString()));
        assertEquals("theirs", SvnRepos.svn("cat", url + "/trunk/a.txt"));
        repo.close();
    }
}
