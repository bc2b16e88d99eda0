/*
 * Tests branch-level operations on a Git clone fetched from a local SVN repository: moving the
 * remote to another URL, switching HEAD and the local branch to an older revision, and reporting
 * local changes through log messages. Before each test, the setup commits two revisions of content
 * to trunk and fetches them. Each test therefore starts from a clone whose remote trunk is at
 * revision 3.
 */
package app.commit;

import static app.commit.UpdateToRevisionOperationTest.cloneOf;
import static app.commit.UpdateToRevisionOperationTest.fetch;
import static app.commit.UpdateToRevisionOperationTest.mucc;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.ResetCommand;
import org.eclipse.jgit.lib.Repository;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.mibelio.core.MibeLioRepository;
import app.mibelio.errors.AppException;

class BranchOperationsTest {

    @TempDir
    File tmp;

    SvnUrl url;
    MibeLioRepository repo;

    @BeforeEach
    void fetchedRepository() throws Exception {
        url = SvnRepos.create(new File(tmp, "svn"), "trunk", "branches", "tags");
        File a = new File(tmp, "a.txt");
        Files.writeString(a.toPath(), "one");
        // One commit adds a.txt and b.txt with the same text, plus directory e. The next commit
        // changes a.txt, giving revisions 2 and 3 on top of the layout revision.
        mucc(url, "add", "put", a.getPath(), "trunk/a.txt", "put", a.getPath(), "trunk/b.txt", "mkdir", "trunk/e");
        Files.writeString(a.toPath(), "two");
        mucc(url, "edit", "put", a.getPath(), "trunk/a.txt");
        repo = cloneOf(url, new File(tmp, "git"));
        fetch(repo);
    }

    @Test
    void relocatedBranchFetchesFromTheNewUrl() throws Exception {
        File link = new File(tmp, "moved");
        // A symbolic link to the same repository directory gives a second URL for the same
        // repository, so relocation can be tested without copying any data.
        Files.createSymbolicLink(link.toPath(), new File(tmp, "svn").toPath());
        SvnUrl moved = SvnUrl.fromFile(link);
        RemoteBranchUpdater relocate = new RemoteBranchUpdater(repo, TransportType.SVN);
        relocate.setBranch(moved);
        relocate.run(Monitor.NONE);
        assertEquals(moved, relocate.currentBranch());
        assertTrue(Files.readString(new File(tmp, "git/.git/config").toPath()).contains(moved.toString()));

        // A commit made through the old URL must still reach the clone, which now fetches through
        // the link; revision 4 shows that the new commit arrived.
        mucc(url, "more", "mkdir", "trunk/d");
        fetch(repo);
        assertEquals(4, repo.getObjectCreator().find(repo.getObjectId(new RefName("refs/remotes/svn/trunk")))
                .getRevision());
        repo.close();
    }

    @Test
    void switchMovesHeadAndBranchToTheRevision() throws Exception {
        RevisionSwitcher switcher = new RevisionSwitcher(repo, new UpdateToRevisionOperationTest.Listener());
        switcher.setUseHead(true);
        // Revision 2 is the first of the setup's two content revisions, so the expected commit is
        // one below the remote branch tip, trunk~1.
        switcher.resolveRevision(new Ancestor("trunk:refs/remotes/svn/trunk"), 2);
        switcher.run(Monitor.NONE);
        Repository git = repo.getRepository();
        assertEquals(git.resolve("refs/remotes/svn/trunk~1"), git.resolve("refs/heads/master"));
        assertEquals(git.resolve("refs/remotes/svn/trunk~1"), git.resolve("HEAD"));

        // A second switcher asks for revision 9, beyond the newest revision, and must fail while
        // the revision is being resolved, before run is called.
        RevisionSwitcher beyond = new RevisionSwitcher(repo, new UpdateToRevisionOperationTest.Listener());
        AppException error = assertThrows(AppException.class,
                () -> beyond.resolveRevision(new Ancestor("trunk:refs/remotes/svn/trunk"), 9));
        assertTrue(error.getMessage().contains("Cannot find revision 9"), error.getMessage());
        repo.close();
    }

    @Test
    void statusReportsThePathsThatDifferFromTheBranch() throws Exception {
        List<String> lines = new ArrayList<String>();
        // Collects the messages logged under the app.mibelio logger so the status output can be
        // checked line by line.
        Handler handler = new Handler() {
            public void publish(LogRecord record) {
                lines.add(record.getMessage());
            }

            public void flush() {
            }

            public void close() {
            }
        };
        Logger.getLogger("app.mibelio").addHandler(handler);
        try {
            new StatusCheckCommand(repo).run(Monitor.NONE);
            // On a fresh clone the status logs only its summary line, with zero changed paths.
            assertEquals(1, lines.size(), lines.toString());
            assertTrue(lines.get(0).endsWith(": 0 changed paths"), lines.toString());
            lines.clear();
            Git git = new Git(repo.getRepository());
            // A hard reset brings the work tree to HEAD before the local edit, addition and
            // removal are committed.
            git.reset().setMode(ResetCommand.ResetType.HARD).setRef("HEAD").call();
            Files.writeString(new File(tmp, "git/x.txt").toPath(), "new");
            Files.writeString(new File(tmp, "git/a.txt").toPath(), "three");
            git.add().addFilepattern("x.txt").addFilepattern("a.txt").call();
            git.rm().addFilepattern("b.txt").call();
            git.commit().setMessage("local").call();
            new StatusCheckCommand(repo).run(Monitor.NONE);
        } finally {
            Logger.getLogger("app.mibelio").removeHandler(handler);
        }
        // Changed paths are logged as modified, deleted and added (a.txt, b.txt, x.txt), followed
        // by a summary that counts the three of them.
        assertEquals(List.of("M a.txt", "D b.txt", "A x.txt"), lines.subList(0, 3), lines.toString());
        assertTrue(lines.get(3).endsWith(": 3 changed paths"), lines.toString());
        repo.close();
    }
}
