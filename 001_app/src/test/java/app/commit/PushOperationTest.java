/*
 * Tests PushOperation against a throwaway SVN repository. Local commits on master become SVN
 * revisions, and a new branch and a tag become SVN copies. A push onto a trunk changed in SVN
 * meanwhile throws ConflictException and alters nothing on either side, and remoteRefExists
 * answers true only for the ref a branch was fetched from. fetched() seeds trunk in one revision,
 * clones and fetches it; push() builds and runs a fresh PushOperation for each call.
 */
package app.commit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.ResetCommand;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.mibelio.core.CommitAccess;
import app.mibelio.core.MibeLioRepository;
import app.mibelio.errors.ConflictException;

class PushOperationTest {

    @TempDir
    File tmp;

    /**
     * The engine rebases the branch itself (createRemoteDirs: one commit at a time), so the test
     * listener, which changes nothing, is enough.
     */
    private static void push(MibeLioRepository repo, RefName branch, RefName tag) {
        PushOperation push = new PushOperation(repo, new UpdateToRevisionOperationTest.Listener());
        push.addBranch(branch);
        // A null tag pushes the branch alone.
        if (tag != null) {
            push.addTag(tag);
        }
        // This is set on every push, including pushes of feature and topic, whose SVN directories
        // do not exist until the push.
        push.setCreateRemoteDirs(true);
        push.run(Monitor.NONE);
    }

    /**
     * SVN revision 1 is the layout and revision 2 puts a.txt, b.txt and d/c.txt, all with the same
     * text, so pushed commits start at revision 3.
     */
    private MibeLioRepository fetched(SvnUrl url) throws Exception {
        File text = new File(tmp, "t.txt");
        Files.writeString(text.toPath(), "one");
        UpdateToRevisionOperationTest.mucc(url, "files", "put", text.getPath(), "trunk/a.txt", "put", text.getPath(),
                "trunk/b.txt", "mkdir", "trunk/d", "put", text.getPath(), "trunk/d/c.txt");
        MibeLioRepository repo = UpdateToRevisionOperationTest.cloneOf(url, new File(tmp, "git"));
        UpdateToRevisionOperationTest.fetch(repo);
        // The test listener leaves the work tree empty; the hard reset populates it so later
        // edits, git rm and moves act on real files.
        new Git(repo.getRepository()).reset().setMode(ResetCommand.ResetType.HARD).setRef("HEAD").call();
        return repo;
    }

    @Test
    void localCommitsBecomeRevisionsThenANewBranchAndATagAreCopies() throws Exception {
        SvnUrl url = SvnRepos.create(new File(tmp, "svn"), "trunk", "branches", "tags");
        MibeLioRepository repo = fetched(url);
        Git git = new Git(repo.getRepository());
        File work = repo.getRepository().getWorkTree();
        Files.writeString(new File(work, "new.txt").toPath(), "new");
        git.add().addFilepattern("new.txt").call();
        git.commit().setMessage("add a file").call();
        Files.writeString(new File(work, "a.txt").toPath(), "two");
        git.add().addFilepattern("a.txt").call();
        git.commit().setMessage("edit a file").call();
        git.rm().addFilepattern("b.txt").call();
        git.commit().setMessage("delete a file").call();
        // Moving the file on disk, then removing the old path and adding the new one, records a
        // delete and an add of identical content; the log check for revision 6 expects SVN to show
        // e.txt as a copy of d/c.txt at revision 5.
        Files.move(new File(work, "d/c.txt").toPath(), new File(work, "e.txt").toPath());
        git.rm().addFilepattern("d/c.txt").call();
        git.add().addFilepattern("e.txt").call();
        // The last commit's tree is kept, so after the push master's tree can be required to be
        // identical even though its commits were replaced.
        ObjectId tree = git.commit().setMessage("rename a file").call().getTree().getId();

        push(repo, RefName.DEFAULT_BRANCH, null);

        String[] messages = {"add a file", "edit a file", "delete a file", "rename a file"};
        // The four local commits land in order as revisions 3 to 6: i = 0 checks revision 3 for
        // "add a file", and i = 3 checks revision 6 for "rename a file".
        for (int i = 0; i < messages.length; i++) {
            assertEquals(messages[i], SvnRepos.svn("propget", "--revprop", "-r", String.valueOf(i + 3), "svn:log", url.toString()));
        }
        // b.txt is gone, and d/ is no longer listed once its only file moved out.
        assertEquals("a.txt\ne.txt\nnew.txt", SvnRepos.svn("ls", url + "/trunk"));
        assertTrue(SvnRepos.svn("log", "-v", "-r", "6", url.toString()).contains("A /trunk/e.txt (from /trunk/d/c.txt:5)"));
        Repository back = repo.getRepository();
        // After the push, master points at the remote trunk ref, so the local commits were swapped
        // for the commits fetched back from SVN.
        assertEquals(back.resolve("refs/remotes/svn/trunk"), back.resolve("refs/heads/master"));
        assertEquals(tree, UpdateToRevisionOperationTest.commit(back, "refs/heads/master").getTree().getId());
        CommitAccess master = repo.forRef(RefName.DEFAULT_BRANCH);
        assertEquals(0, master.refresh());
        // The CommitAccess for master maps its commit to revision 6, the last one pushed.
        assertEquals(6, master.getRevision());

        // feature starts at master, which is trunk at revision 6, and has no commits of its own;
        // v2 is an annotated tag with a message.
        git.branchCreate().setName("feature").call();
        repo.setMapping(new RefName("refs/heads/feature"), TransportType.SVN, new RefName("refs/remotes/svn/feature"));
        git.tag().setName("v2").setMessage("release two").call();
        push(repo, new RefName("refs/heads/feature"), RefName.ofTag("v2"));

        // A branch without new commits becomes a bare copy at revision 7; the tag becomes another
        // copy at revision 8, whose log carries the tag's message.
        assertTrue(SvnRepos.svn("log", "-v", "-r", "7", url.toString()).contains("A /branches/feature (from /trunk:6)"));
        String tagLog = SvnRepos.svn("log", "-v", "-r", "8", url.toString());
        assertTrue(tagLog.contains("A /tags/v2 (from /trunk:6)") && tagLog.contains("release two"), tagLog);
        assertEquals(back.resolve("refs/remotes/svn/feature"), back.resolve("refs/heads/feature"));
        repo.close();
    }

    @Test
    void theRemoteRefExistsOnlyForTheRefTheBranchWasFetchedFrom() throws Exception {
        SvnUrl url = SvnRepos.create(new File(tmp, "svn"), "trunk", "branches", "tags");
        MibeLioRepository repo = fetched(url);

        // master was fetched from the trunk ref, so only that ref counts as existing for it; the
        // feature ref gives false.
        assertTrue(PushOperation.remoteRefExists(repo, RefName.DEFAULT_BRANCH, new RefName("refs/remotes/svn/trunk")));
        assertFalse(PushOperation.remoteRefExists(repo, RefName.DEFAULT_BRANCH, new RefName("refs/remotes/svn/feature")));
        repo.close();
    }

    @Test
    void aPushOntoABranchChangedInSvnMeanwhileIsAConflictAndChangesNothing() throws Exception {
        SvnUrl url = SvnRepos.create(new File(tmp, "svn"), "trunk", "branches", "tags");
        MibeLioRepository repo = fetched(url);
        File text = new File(tmp, "theirs.txt");
        Files.writeString(text.toPath(), "theirs");
        // This SVN revision 3 is never fetched, so the local "my edit" commit sits on an outdated
        // trunk.
        UpdateToRevisionOperationTest.mucc(url, "their edit", "put", text.getPath(), "trunk/a.txt");
        Git git = new Git(repo.getRepository());
        Files.writeString(new File(repo.getRepository().getWorkTree(), "a.txt").toPath(), "mine");
        git.add().addFilepattern("a.txt").call();
        ObjectId mine = git.commit().setMessage("my edit").call().getId();
        // The remote trunk ref is captured before the push so the test can require that it did not
        // move.
        ObjectId trunk = repo.getRepository().resolve("refs/remotes/svn/trunk");

        assertThrows(ConflictException.class, () -> push(repo, RefName.DEFAULT_BRANCH, null));

        // The conflict leaves SVN at revision 3 with their content, master at the local commit,
        // the trunk ref unchanged and HEAD still on master.
        assertEquals("3", SvnRepos.svn("info", "--show-item", "revision", url.toString()));
        assertEquals("theirs", SvnRepos.svn("cat", url + "/trunk/a.txt"));
        assertEquals(mine, repo.getRepository().resolve("refs/heads/master"));
        assertEquals(trunk, repo.getRepository().resolve("refs/remotes/svn/trunk"));
        assertEquals("refs/heads/master", repo.getRepository().getFullBranch());
        repo.close();
    }

    @Test
    void aNewBranchWithItsOwnCommitIsACopyWithTheCommitOnTheBranch() throws Exception {
        SvnUrl url = SvnRepos.create(new File(tmp, "svn"), "trunk", "branches", "tags");
        MibeLioRepository repo = fetched(url);
        Repository back = repo.getRepository();
        ObjectId trunk = back.resolve("refs/remotes/svn/trunk");
        Git git = new Git(back);
        // topic is created from master and checked out, so the new commit goes on topic only.
        git.checkout().setCreateBranch(true).setName("topic").call();
        repo.setMapping(new RefName("refs/heads/topic"), TransportType.SVN, new RefName("refs/remotes/svn/topic"));
        Files.writeString(new File(back.getWorkTree(), "topic.txt").toPath(), "topic");
        git.add().addFilepattern("topic.txt").call();
        git.commit().setMessage("on topic").call();

        push(repo, new RefName("refs/heads/topic"), null);

        // The push creates branches/topic holding the new file while trunk keeps its three
        // entries, master stays at trunk and topic ends equal to its remote ref.
        assertEquals("topic", SvnRepos.svn("cat", url + "/branches/topic/topic.txt"));
        assertEquals("a.txt\nb.txt\nd/", SvnRepos.svn("ls", url + "/trunk"));
        assertEquals(trunk, back.resolve("refs/remotes/svn/trunk"));
        assertEquals(trunk, back.resolve("refs/heads/master"));
        assertEquals(back.resolve("refs/heads/topic"), back.resolve("refs/remotes/svn/topic"));
        repo.close();
    }
}
