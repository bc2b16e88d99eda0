/*
 * Tests CommitExecutor on a real SVN repository mirrored into a Git repository with a working
 * tree. Setup makes r1 (trunk with a.txt, plus branches and tags) and r2 (b1 copied from trunk),
 * mirrors them under refs/remotes/svn, and checks out HEAD. Each test commits in Git, passes the
 * commit to a new executor as a one-commit change set with one path change, and then checks SVN
 * with the svn tool and Git through refs and mappings.
 */
package org.tmatesoft.translator.commit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.ResetCommand;
import org.eclipse.jgit.revwalk.RevCommit;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.translator.command.LocationListener;
import org.tmatesoft.translator.command.PathResolver;
import org.tmatesoft.translator.mapping.RefIndex;
import org.tmatesoft.translator.sync.change.ChangeInfo;
import org.tmatesoft.translator.sync.change.ChangeType;

import app.commit.Ancestor;
import app.commit.ChangeListener;
import app.commit.CreateRepositoryTask;
import app.commit.FileSystemAccess;
import app.commit.Monitor;
import app.commit.Options;
import app.commit.RefName;
import app.commit.Revision;
import app.commit.SvnUrl;
import app.commit.TransportType;
import app.commit.UpdateToRevisionOperation;
import app.mibelio.core.BranchRef;
import app.mibelio.core.MibeLioRepository;
import app.mibelio.core.RefFilter;
import mirror.core.engine.base.model.SvnNode;
import mirror.core.engine.base.repo.TranslationContext;
import mirror.core.engine.base.repo.naming.NameResolver;

class CommitExecutorTest {

    @TempDir
    File tmp;

    private String url;
    private MibeLioRepository repo;
    private BranchRef branch;
    private Git git;

    @BeforeEach
    void mirror() throws Exception {
        File svn = new File(tmp, "svn");
        run("svnadmin", "create", svn.getPath());
        url = "file://" + svn.getAbsolutePath();
        File text = new File(tmp, "a.txt");
        Files.writeString(text.toPath(), "one");
        // One svnmucc call makes all of r1, so the branch copy is r2 and the first revision a test
        // makes is r3.
        run("svnmucc", "-m", "layout", "-U", url, "mkdir", "trunk", "mkdir", "branches", "mkdir", "tags", "put", text.getPath(), "trunk/a.txt");
        run("svnmucc", "-m", "branch", "-U", url, "cp", "1", "trunk", "branches/b1");
        repo = MibeLioRepository.open(new File(tmp, "git"), null, FileSystemAccess.DEFAULT);
        // The ref filter puts trunk, branches and tags under refs/remotes/svn, where the tests
        // later read trunk and b1.
        new CreateRepositoryTask(repo, SvnUrl.fromFile(svn), new RefFilter(new Ancestor("trunk:refs/remotes/svn/trunk"),
                new Ancestor("branches/*:refs/remotes/svn/*"), new Ancestor("tags/*:refs/remotes/svn/tags/*")),
                TransportType.SVN, new Options(true, false, false, false, false)).run(Monitor.NONE);
        new UpdateToRevisionOperation(repo, TransportType.SVN, new LocationListener()).run(Monitor.NONE);
        branch = repo.branchRef(repo.getSvnConfig().getBranch(TransportType.SVN));
        git = new Git(repo.getRepository());
        // The hard reset fills the working tree from HEAD, so edit can change a.txt and commit on
        // top of the mirrored state.
        git.reset().setMode(ResetCommand.ResetType.HARD).setRef("HEAD").call();
    }

    private CommitResult commit(RevCommit commit, PathChange change) {
        // Every call builds a fresh executor over the same context and branch. Its change set
        // holds just the given commit and path change.
        CommitExecutor executor = new CommitExecutor(new TranslationContext(repo, branch), branch, NameResolver.DEFAULT,
                new PathResolver(new RefIndex(repo), branch.getInfo()), repo.getObjectCreator(), false, true, false, null,
                null, new ArrayList(), ChangeListener.NONE);
        return executor.commit(new ChangeSet(commit, Arrays.asList(change)));
    }

    private RevCommit edit(String text, String message) throws Exception {
        Files.writeString(new File(repo.getRepository().getWorkTree(), "a.txt").toPath(), text);
        git.add().addFilepattern("a.txt").call();
        // The SVN revision is expected to show this commit's author name.
        return git.commit().setMessage(message).setAuthor("alice", "alice@example.com").call();
    }

    private static String run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), "UTF-8");
        if (process.waitFor() != 0) {
            throw new IllegalStateException(String.join(" ", command) + " failed: " + output);
        }
        // Returns the trimmed merged output, so svn's text can be compared directly.
        return output.trim();
    }

    @Test
    void aGitCommitOnTrunkBecomesOneSvnRevisionAndIsMapped() throws Exception {
        RevCommit parent = git.log().call().iterator().next();
        // The message holds a line feed followed by a carriage return. In SVN's log it must come
        // out as a single line feed.
        RevCommit commit = edit("two", "edit a\n\rfile");
        Revision from = Revision.wrap(parent);
        Revision to = Revision.wrap(commit);

        CommitResult result = commit(commit, new PathChange(new RefName("refs/remotes/svn/trunk"),
                new ChangeInfo(ChangeType.MODIFICATION, null), new ObjectChange(from, to, ChangeAction.UPDATE),
                new TreeState(from, to)));

        List infos = result.getCommitInfos();
        // Setup made r1 and r2, so this commit becomes revision 3.
        assertEquals(3, ((SVNCommitInfo) infos.get(0)).getNewRevision());
        // The second line of "svn log -q" begins with revision and author, and its first ten
        // characters are compared.
        assertEquals("r3 | alice", run("svn", "log", "-q", "-r", "3", url).split("\n")[1].substring(0, 10));
        assertEquals("edit a\nfile", run("svn", "propget", "--revprop", "-r", "3", "svn:log", url));
        assertEquals("two", run("svn", "cat", url + "/trunk/a.txt"));
        assertEquals(to, repo.getObjectId(new RefName("refs/remotes/svn/trunk")));
        assertEquals(3, repo.getObjectCreator().find(to).getRevision());
    }

    @Test
    void aReplacedBranchIsCopiedAgainFromItsSourceAndMappedOnce() throws Exception {
        RevCommit parent = git.log().call().iterator().next();
        RevCommit commit = edit("three", "trunk edit");
        Revision from = Revision.wrap(parent);
        Revision to = Revision.wrap(commit);
        // The trunk edit goes out first as r3, so the replacement below becomes r4 and copies
        // trunk at r3.
        commit(commit, new PathChange(new RefName("refs/remotes/svn/trunk"), new ChangeInfo(ChangeType.MODIFICATION, null),
                new ObjectChange(from, to, ChangeAction.UPDATE), new TreeState(from, to)));
        Revision b1 = repo.getObjectId(new RefName("refs/remotes/svn/b1"));

        // The same commit is sent again as a CREATE over b1's current id, marked as a REPLACEMENT
        // from trunk, with the root tree state.
        commit(commit, new PathChange(new RefName("refs/remotes/svn/b1"),
                new ChangeInfo(ChangeType.REPLACEMENT, new SvnNode(new Ancestor("trunk:refs/remotes/svn/trunk"))),
                new ObjectChange(b1, to, ChangeAction.CREATE), TreeState.ROOT));

        String log = run("svn", "log", "-v", "-r", "4", url);
        assertTrue(log.contains("R /branches/b1 (from /trunk:3)"), log);
        assertEquals("three", run("svn", "cat", url + "/branches/b1/a.txt"));
        assertEquals(to, repo.getObjectId(new RefName("refs/remotes/svn/b1")));
        // b1's lookup file must hold exactly one line ending with the commit id, showing the
        // mapping was recorded once.
        List lines = Files.readAllLines(new File(repo.getLocation().getMetaDir(), "lookup/refs/remotes/svn/b1").toPath());
        assertEquals(1, lines.stream().filter(line -> ((String) line).endsWith(" " + to)).count(), lines.toString());
    }
}
