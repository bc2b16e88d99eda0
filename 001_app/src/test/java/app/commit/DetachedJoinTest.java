/*
 * Tests DetachedJoin, which joins a repository fetched only from a later revision onto a
 * full-history clone kept at svn/main inside its git directory. setUp builds an SVN trunk with
 * revisions layout, add and edit. It clones it starting at revision 3, adds a local commit,
 * records a detached head in svn/metadata, and fetches the whole history into svn/main. Copier
 * moves object files between the two repositories when the join relocates. One test expects the
 * local commit to end up on the full history with svn/main removed; the other expects a head with
 * a different tree to be refused with nothing changed.
 */
package app.commit;

import static app.commit.UpdateToRevisionOperationTest.cloneOf;
import static app.commit.UpdateToRevisionOperationTest.fetch;
import static app.commit.UpdateToRevisionOperationTest.mucc;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.ResetCommand;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.StoredConfig;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.storage.file.FileBasedConfig;
import org.eclipse.jgit.util.FS;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.mibelio.core.MibeLioRepository;
import app.mibelio.errors.CloneMismatchException;

class DetachedJoinTest {

    @TempDir
    File tmp;

    /**
     * Copies the objects of one repository into another, as the process running a join does.
     */
    static class Copier extends UpdateToRevisionOperationTest.Listener {
        /**
         * Walks every path under the source objects directory and mirrors it under the target.
         * Files.walk yields a directory before its contents, so each directory exists before files
         * are copied into it. Files already present in the target are skipped, which leaves
         * objects both repositories share as they are.
         */
        public void onRelocate(MibeLioRepository from, MibeLioRepository to) {
            Path source = new File(from.getRepository().getDirectory(), "objects").toPath();
            Path target = new File(to.getRepository().getDirectory(), "objects").toPath();
            try (Stream<Path> files = Files.walk(source)) {
                // The cast turns the stream's iterator into an Iterable, so the loop body can call
                // the IOException-throwing Files methods directly; a forEach lambda could not.
                for (Path file : (Iterable<Path>) files::iterator) {
                    Path copy = target.resolve(source.relativize(file));
                    if (Files.isDirectory(file)) {
                        Files.createDirectories(copy);
                    } else if (!Files.exists(copy)) {
                        Files.copy(file, copy, StandardCopyOption.COPY_ATTRIBUTES);
                    }
                }
            } catch (java.io.IOException e) {
                // onRelocate declares no checked exception here, so the IOException leaves wrapped
                // as an unchecked one.
                throw new java.io.UncheckedIOException(e);
            }
        }
    }

    /**
     * Both fields are assigned by setUp: repo is the detached repository and git is its JGit
     * repository, which log and the assertions read.
     */
    private MibeLioRepository repo;
    private Repository git;

    /**
     * trunk edited in r3; the detached repository has only r3 fetched and a local commit on master,
     * with the given commit as its detached head; the main repository has the whole history.
     */
    private void setUp(boolean headIsLocal) throws Exception {
        // create makes revision 1 (the layout), the add put makes revision 2 and the edit put
        // makes revision 3; the log assertions below expect these as "layout", "add" and "edit".
        SvnUrl url = SvnRepos.create(new File(tmp, "svn"), "trunk", "branches", "tags");
        File a = new File(tmp, "a.txt");
        Files.writeString(a.toPath(), "one");
        mucc(url, "add", "put", a.getPath(), "trunk/a.txt");
        Files.writeString(a.toPath(), "two");
        mucc(url, "edit", "put", a.getPath(), "trunk/a.txt");

        repo = cloneOf(url, new File(tmp, "git"));
        UpdateToRevisionOperation quick = new UpdateToRevisionOperation(repo, TransportType.SVN, new UpdateToRevisionOperationTest.Listener());
        // With a minimal revision of 3, this clone starts at the edit commit, so before the join
        // master's history is just local then edit.
        quick.setTargetMinimalRevision(3);
        quick.run(Monitor.NONE);
        git = repo.getRepository();
        // The test listener does not write the work tree, so a hard reset fills it before
        // local.txt is added and committed on top.
        Git.wrap(git).reset().setMode(ResetCommand.ResetType.HARD).call();
        Files.writeString(new File(git.getWorkTree(), "local.txt").toPath(), "local");
        Git.wrap(git).add().addFilepattern("local.txt").call();
        Git.wrap(git).commit().setMessage("local").call();
        StoredConfig meta = new FileBasedConfig(new File(git.getDirectory(), "svn/metadata"), FS.DETECTED);
        meta.load();
        // headIsLocal picks master, the local commit whose tree also holds local.txt, or the
        // fetched trunk commit whose tree matches SVN revision 3; the refusal test uses the
        // former.
        meta.setString("fetch", null, "head", git.resolve(headIsLocal ? "master" : "refs/remotes/svn/trunk").getName());
        meta.setLong("fetch", null, "revision", 3);
        meta.setString("fetch", "svn", "detachedBranch", "trunk:refs/remotes/svn/trunk");
        meta.setString("backup-remote", "svn", "url", url.toString());
        meta.save();

        // The full-history clone lives under the detached repository's git directory at svn/main.
        // A plain fetch brings in all three revisions, and it is closed before the join runs.
        MibeLioRepository main = cloneOf(url, new File(git.getDirectory(), "svn/main"));
        fetch(main);
        main.close();
    }

    /**
     * Collects full messages from ref back through every ancestor, newest first; for example,
     * master before the join gives ["local", "edit"].
     */
    private List<String> log(String ref) throws Exception {
        List<String> messages = new ArrayList<String>();
        for (RevCommit commit : Git.wrap(git).log().add(git.resolve(ref)).call()) {
            messages.add(commit.getFullMessage());
        }
        return messages;
    }

    @Test
    void detachedHistoryIsJoinedToTheMainHistory() throws Exception {
        setUp(false);

        new DetachedJoin(repo, TransportType.SVN, new Copier()).run(Monitor.NONE);

        // After the join, master's history reaches the layout commit: the detached edit commit has
        // been replaced by the main history's commits, with local rebased on top.
        assertEquals(Arrays.asList("local", "edit", "add", "layout"), log("master"));
        assertEquals(git.resolve("master~1"), git.resolve("refs/remotes/svn/trunk"));
        // The branch's lookup for the trunk ref finds master~2, the "add" commit, at revision 2,
        // which the detached repository never fetched itself.
        assertEquals(Revision.wrap(git.resolve("master~2")), repo.branchRef(repo.getSvnConfig().getBranch(TransportType.SVN))
                .getLookup(new RefName("refs/remotes/svn/trunk")).findAt(2));
        assertFalse(new File(git.getDirectory(), "svn/main").exists());
        // The object creator maps the joined "add" commit back to SVN revision 2.
        assertEquals(2, repo.getObjectCreator().find(Revision.wrap(git.resolve("master~2"))).getRevision());
    }

    @Test
    void headWithAnotherTreeIsRefusedAndNothingJoined() throws Exception {
        setUp(true);
        ObjectId master = git.resolve("master");

        // The recorded head is master, whose tree has local.txt that trunk at revision 3 lacks, so
        // the join throws CloneMismatchException.
        assertThrows(CloneMismatchException.class, () -> new DetachedJoin(repo, TransportType.SVN, new Copier()).run(Monitor.NONE));

        // After the refusal, master, its two-commit history and the svn/main directory are all as
        // setUp left them.
        assertEquals(master, git.resolve("master"));
        assertEquals(Arrays.asList("local", "edit"), log("master"));
        assertTrue(new File(git.getDirectory(), "svn/main").isDirectory());
    }
}
