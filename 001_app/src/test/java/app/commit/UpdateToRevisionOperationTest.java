/*
 * Tests the SVN-to-Git fetch end to end against real file-based Subversion repositories. Each test
 * lays out revisions with mucc, where one call makes one revision. It then clones with cloneOf and
 * runs UpdateToRevisionOperation, either through fetch or directly with a setting changed. Refs,
 * trees, messages and recorded revision numbers are checked through JGit with commit and files.
 * Listener lets every update through and ignores every event, so the results come from the
 * operation alone.
 */
package app.commit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.util.List;

import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.eclipse.jgit.util.FS;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.mibelio.core.MibeLioRepository;
import app.mibelio.core.NodeContent;
import app.mibelio.core.RefFilter;

class UpdateToRevisionOperationTest {

    /**
     * Each test gets a fresh directory holding the SVN repository, the scratch file and the Git
     * repository, so revision numbers start again at 1.
     */
    @TempDir
    File tmp;

    /**
     * Takes the events of a fetch and changes nothing.
     */
    static class Listener implements SyncListener {
        public boolean isEnabled() {
            return true;
        }

        /**
         * Answering true for every path means no ref update is held back.
         */
        public boolean allowsUpdate(MibeLioRepository repository, String path, String header, boolean newPath) {
            return true;
        }

        public FS getFileSystem() {
            return FS.DETECTED;
        }

        public boolean isWritable(File file) {
            return true;
        }

        public boolean isReadable(File file) {
            return true;
        }

        public void applyList(MibeLioRepository repository, List entries) {
        }

        public void onOpen(MibeLioRepository repository) {
        }

        public void onRefUpdate(MibeLioRepository repository, NodeContent ref, Revision before, Revision after) {
        }

        public void onUpdate(MibeLioRepository repository, NodeContent ref, boolean certain) {
        }

        public void onClose(MibeLioRepository repository) {
        }

        public void onMessage(MibeLioRepository repository, String message) {
        }

        public void onRelocate(MibeLioRepository from, MibeLioRepository to) {
        }

        public void onSync(MibeLioRepository repository, boolean available, boolean certain) {
        }
    }

    static MibeLioRepository cloneOf(SvnUrl url, File dir) {
        MibeLioRepository repo = MibeLioRepository.open(dir, null, FileSystemAccess.DEFAULT);
        new CreateRepositoryTask(repo, url, new RefFilter(new Ancestor("trunk:refs/remotes/svn/trunk"),
                new Ancestor("branches/*:refs/remotes/svn/*"), new Ancestor("tags/*:refs/remotes/svn/tags/*")),
                TransportType.SVN, new Options(true, false, false, false, false)).run(Monitor.NONE);
        return repo;
    }

    /**
     * Runs a fetch with default settings and no progress reporting.
     */
    static void fetch(MibeLioRepository repo) {
        new UpdateToRevisionOperation(repo, TransportType.SVN, new Listener()).run(Monitor.NONE);
    }

    static void mucc(SvnUrl url, String message, String... actions) throws Exception {
        // Six fixed arguments come first and the actions follow, so every action of one call is
        // committed as one revision.
        String[] command = new String[6 + actions.length];
        System.arraycopy(new String[] {"svnmucc", "-m", message, "-U", url.toString(), "--non-interactive"}, 0, command, 0, 6);
        System.arraycopy(actions, 0, command, 6, actions.length);
        SvnRepos.run(command);
    }

    static RevCommit commit(Repository git, String ref) throws Exception {
        return new RevWalk(git).parseCommit(git.resolve(ref));
    }

    /**
     * Lists each file as path=content, separated by spaces and trimmed. Git trees hold no empty
     * directories, so a directory like trunk/empty never appears here.
     */
    static String files(Repository git, String ref) throws Exception {
        RevWalk walk = new RevWalk(git);
        TreeWalk tree = new TreeWalk(git);
        tree.addTree(walk.parseCommit(git.resolve(ref)).getTree());
        tree.setRecursive(true);
        StringBuilder result = new StringBuilder();
        while (tree.next()) {
            result.append(tree.getPathString()).append('=')
                    .append(new String(git.open(tree.getObjectId(0)).getBytes(), "UTF-8")).append(' ');
        }
        return result.toString().trim();
    }

    @Test
    void firstFetchMakesCommitsBranchesAndTagsAndChecksOut() throws Exception {
        SvnUrl url = SvnRepos.create(new File(tmp, "svn"), "trunk", "branches", "tags");
        File a = new File(tmp, "a.txt");
        java.nio.file.Files.writeString(a.toPath(), "one");
        mucc(url, "add files", "put", a.getPath(), "trunk/a.txt", "put", a.getPath(), "trunk/b.txt");
        mucc(url, "branch", "cp", "2", "trunk", "branches/b1");
        java.nio.file.Files.writeString(a.toPath(), "two");
        mucc(url, "edit", "put", a.getPath(), "trunk/a.txt");
        mucc(url, "tag", "cp", "4", "trunk", "tags/v1");
        mucc(url, "remove b", "rm", "trunk/b.txt");
        mucc(url, "drop branch", "rm", "branches/b1");
        mucc(url, "empty dir", "mkdir", "trunk/empty");

        MibeLioRepository repo = cloneOf(url, new File(tmp, "git"));
        fetch(repo);
        Repository git = repo.getRepository();

        // b.txt was removed in r6.
        assertEquals("a.txt=two", files(git, "refs/remotes/svn/trunk"));
        assertEquals("empty dir", commit(git, "refs/remotes/svn/trunk").getFullMessage());
        // The checkout still creates the empty directory on disk, even though the Git tree cannot
        // hold it.
        assertEquals(true, new File(tmp, "git/empty").isDirectory());
        // Trunk commits from the head are r8, r6, r4 and r2, so trunk~2 is r4, the tag's copy
        // source. ^{commit} peels an annotated tag down to its commit.
        assertEquals(git.resolve("refs/remotes/svn/trunk~2"), git.resolve("refs/tags/v1^{commit}"));
        // b1 was deleted in r7, so its ref is gone. Its last state is kept under the name b1@6, r6
        // being the last revision in which it existed.
        assertNull(git.resolve("refs/remotes/svn/b1"));
        assertEquals("a.txt=one b.txt=one", files(git, "refs/remotes/svn/b1@6"));
        RevCommit branchCommit = commit(git, "refs/remotes/svn/b1@6");
        assertEquals("branch", branchCommit.getFullMessage());
        // The branch was copied from r2, which is trunk~3 in the order r8, r6, r4, r2.
        assertEquals(git.resolve("refs/remotes/svn/trunk~3"), branchCommit.getParent(0).getId());
        assertEquals(git.resolve("refs/remotes/svn/trunk"), git.resolve("refs/heads/master"));
        assertEquals("refs/heads/master", git.getFullBranch());
        // The last fetched revision is 8, the repository's youngest.
        assertEquals(8, repo.branchRef(repo.getSvnConfig().getBranch(TransportType.SVN)).getLastRevision());
        repo.close();
    }

    @Test
    void secondFetchTakesOnlyTheNewRevision() throws Exception {
        SvnUrl url = SvnRepos.create(new File(tmp, "svn"), "trunk", "branches", "tags");
        File a = new File(tmp, "a.txt");
        java.nio.file.Files.writeString(a.toPath(), "one");
        mucc(url, "add", "put", a.getPath(), "trunk/a.txt");
        MibeLioRepository repo = cloneOf(url, new File(tmp, "git"));
        fetch(repo);
        Repository git = repo.getRepository();
        org.eclipse.jgit.lib.ObjectId before = git.resolve("refs/remotes/svn/trunk");

        java.nio.file.Files.writeString(a.toPath(), "two");
        mucc(url, "edit", "mkdir", "trunk/sub", "put", a.getPath(), "trunk/sub/a.txt");
        fetch(repo);

        RevCommit head = commit(git, "refs/remotes/svn/trunk");
        assertEquals("edit", head.getFullMessage());
        assertEquals(before, head.getParent(0).getId());
        // r3 wrote only sub/a.txt, so the a.txt from r2 keeps "one".
        assertEquals("a.txt=one sub/a.txt=two", files(git, "refs/remotes/svn/trunk"));
        // The object creator maps the new commit back to SVN revision 3.
        assertEquals(3, repo.getObjectCreator().find(Revision.wrap(head)).getRevision());
        // master stays where the first fetch checked it out, while the remote ref moves on.
        assertEquals(before, git.resolve("refs/heads/master"));
        repo.close();
    }

    @Test
    void aFetchStoppedByTheMaximumRevisionLeavesTheRestForTheNextFetch() throws Exception {
        SvnUrl url = SvnRepos.create(new File(tmp, "svn"), "trunk", "branches", "tags");
        mucc(url, "one", "mkdir", "trunk/one");
        mucc(url, "two", "mkdir", "trunk/two");
        mucc(url, "three", "mkdir", "trunk/three");
        MibeLioRepository repo = cloneOf(url, new File(tmp, "git"));
        UpdateToRevisionOperation fetch = new UpdateToRevisionOperation(repo, TransportType.SVN, new Listener());
        fetch.setMaxRevision(2);
        fetch.run(Monitor.NONE);
        Repository git = repo.getRepository();
        assertEquals("two", commit(git, "refs/remotes/svn/trunk").getFullMessage());
        // With the maximum set to 2, the fetch ends at r3 "two" and records 3 as its last
        // revision, leaving r4.
        assertEquals(3, repo.branchRef(repo.getSvnConfig().getBranch(TransportType.SVN)).getLastRevision());

        // A fetch with no maximum picks up r4 and parents it on the commit for r3.
        fetch(repo);
        RevCommit head = commit(git, "refs/remotes/svn/trunk");
        assertEquals("three", head.getFullMessage());
        assertEquals("two", commit(git, "refs/remotes/svn/trunk~1").getFullMessage());
        repo.close();
    }

    @Test
    void mergeInfoMakesTheMergedBranchAParentOutsideCompatibleParentSearch() throws Exception {
        SvnUrl url = SvnRepos.create(new File(tmp, "svn"), "trunk", "branches", "tags");
        File a = new File(tmp, "a.txt");
        java.nio.file.Files.writeString(a.toPath(), "one");
        mucc(url, "add", "put", a.getPath(), "trunk/a.txt");
        mucc(url, "branch", "cp", "2", "trunk", "branches/b1");
        java.nio.file.Files.writeString(a.toPath(), "two");
        mucc(url, "fix on b1", "put", a.getPath(), "branches/b1/a.txt");
        // The range 3-4 covers every revision of b1, so b1's tip at r4 counts as merged into
        // trunk.
        mucc(url, "merge b1", "put", a.getPath(), "trunk/a.txt", "propset", "svn:mergeinfo", "/branches/b1:3-4",
                "trunk");
        MibeLioRepository repo = cloneOf(url, new File(tmp, "git"));
        UpdateToRevisionOperation fetch = new UpdateToRevisionOperation(repo, TransportType.SVN, new Listener());
        // With the compatible search off, the second parent can only come from the mergeinfo.
        fetch.setMibeLioCompatibleParentSearching(false);
        fetch.run(Monitor.NONE);

        Repository git = repo.getRepository();
        RevCommit merge = commit(git, "refs/remotes/svn/trunk");
        assertEquals(2, merge.getParentCount());
        assertEquals(git.resolve("refs/remotes/svn/b1"), merge.getParent(1).getId());
        repo.close();
    }

    @Test
    void aFailureThatRecursAfterProgressEndsWhenTheAttemptsAreUsedUp() throws Exception {
        SvnUrl url = SvnRepos.create(new File(tmp, "svn"), "trunk", "branches", "tags");
        mucc(url, "more", "mkdir", "trunk/d");
        MibeLioRepository repo = cloneOf(url, new File(tmp, "git"));
        UpdateToRevisionOperation fetch = new UpdateToRevisionOperation(repo, TransportType.SVN, new Listener());
        // A limit of 1 allows one attempt, so a recurring failure is not retried forever.
        fetch.setRetryPolicy(AttemptCounter.withLimit(1));
        int[] steps = {0};
        // checkCancelled lets the fetch start, then throws on every check once progress has been
        // reported, so the failure recurs after progress.
        Monitor failing = new Monitor() {
            public void onRangeOffset(long current, long total) {
                steps[0]++;
            }

            public void checkCancelled() {
                if (steps[0] > 0) {
                    throw new app.mibelio.errors.TransientException("connection reset");
                }
            }
        };
        // The timeout ends the test if the attempts never run out, instead of letting it hang.
        org.junit.jupiter.api.Assertions.assertTimeoutPreemptively(java.time.Duration.ofSeconds(60),
                () -> org.junit.jupiter.api.Assertions.assertThrows(app.mibelio.errors.TransientException.class,
                        () -> fetch.run(failing)));
        // Only r1 is recorded; r2 was not completed before the failure.
        assertEquals(1, repo.branchRef(repo.getSvnConfig().getBranch(TransportType.SVN)).getLastRevision());
        repo.close();
    }

    @Test
    void aBranchUrlMadeByACopyIsFetchedWithTheCopySourceHistoryThenOnlyItsNewRevision() throws Exception {
        SvnUrl url = SvnRepos.create(new File(tmp, "svn"), "trunk", "branches");
        File c = new File(tmp, "lib.c");
        java.nio.file.Files.writeString(c.toPath(), "one");
        mucc(url, "add", "put", c.getPath(), "trunk/lib.c");
        java.nio.file.Files.writeString(c.toPath(), "two");
        mucc(url, "edit", "put", c.getPath(), "trunk/lib.c");
        mucc(url, "branch", "cp", "3", "trunk", "branches/stable");
        MibeLioRepository repo = MibeLioRepository.open(new File(tmp, "git"), null, FileSystemAccess.DEFAULT);
        // The URL is the branch itself. As the assertions show, the default filter places it at
        // refs/remotes/svn/trunk.
        new CreateRepositoryTask(repo, url.appendPath("branches/stable"), RefFilter.DEFAULT, TransportType.SVN,
                new Options(true, false, false, false, false)).run(Monitor.NONE);
        fetch(repo);
        Repository git = repo.getRepository();
        StringBuilder log = new StringBuilder();
        for (RevCommit each : new org.eclipse.jgit.api.Git(git).log().add(git.resolve("refs/remotes/svn/trunk")).call()) {
            log.append(each.getFullMessage()).append(':').append(files(git, each.getName())).append(' ');
        }
        // The log runs newest first: the branch commit r4 sits on top of the copy source's trunk
        // history r3, r2 and r1. r1 has no files, so nothing follows its colon.
        assertEquals("branch:lib.c=two edit:lib.c=two add:lib.c=one layout: ", log.toString());
        org.eclipse.jgit.lib.ObjectId before = git.resolve("refs/remotes/svn/trunk");

        java.nio.file.Files.writeString(c.toPath(), "three");
        mucc(url, "fix", "put", c.getPath(), "branches/stable/lib.c");
        fetch(repo);
        RevCommit head = commit(git, "refs/remotes/svn/trunk");
        assertEquals("fix", head.getFullMessage());
        // Only r5 is new, and it goes on top of the commit made for r4.
        assertEquals(before, head.getParent(0).getId());
        assertEquals("lib.c=three", files(git, "refs/remotes/svn/trunk"));
        repo.close();
    }
}
