/*
 * Runs the command-line entry point in-process against a real SVN repository built with svnadmin
 * and svnmucc in a temporary directory. The resulting Git repository is then inspected with JGit
 * and the git and svn tools, which must be on the PATH. Every test starts from four revisions: r1
 * layout, r2 trunk/a.txt, r3 branches/b1 copied from trunk at r2, and r4 tags/v1 copied from trunk
 * at r3.
 */
package org.tmatesoft.translator.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.notes.NoteMap;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.storage.file.FileBasedConfig;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.jgit.util.FS;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.tmatesoft.translator.git.GitRepository;
import org.tmatesoft.translator.svn.SvnRepository;

/**
 * Each command as its user runs it: through the start, on repositories made with svnadmin.
 */
class MainTest {

    @TempDir
    File tmp;

    File svn;
    String url;
    File git;
    String err;

    @BeforeEach
    void svnRepository() throws Exception {
        svn = new File(tmp, "svn");
        run("svnadmin", "create", svn.getPath());
        url = "file://" + svn.getAbsolutePath();
        mucc("layout", "mkdir", "trunk", "mkdir", "branches", "mkdir", "tags");
        put("add", "trunk/a.txt", "one");
        mucc("branch", "cp", "2", "trunk", "branches/b1");
        mucc("tag", "cp", "3", "trunk", "tags/v1");
        git = new File(tmp, "git");
    }

    static void run(String... command) throws IOException, InterruptedException {
        // stderr is merged into stdout and read fully before waitFor, so the child cannot block on
        // a full pipe. A non-zero exit fails with that output.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        if (process.waitFor() != 0) {
            throw new IOException(String.join(" ", command) + " failed: " + output);
        }
    }

    void mucc(String message, String... actions) throws Exception {
        // svnmucc makes all its actions one commit, so each call adds exactly one revision
        // carrying the given message.
        List<String> command = new ArrayList<String>(Arrays.asList("svnmucc", "-m", message, "-U", url));
        command.addAll(Arrays.asList(actions));
        run(command.toArray(new String[0]));
    }

    void put(String message, String path, String text) throws Exception {
        // The same scratch file is rewritten on each call before svnmucc put uploads its text.
        File file = new File(tmp, "content");
        Files.writeString(file.toPath(), text);
        mucc(message, "put", file.getPath(), path);
    }

    int main(String... args) {
        ByteArrayOutputStream errors = new ByteArrayOutputStream();
        // Standard output is discarded, and only the trimmed error text is kept in err for
        // whole-string comparisons.
        int code = Main.run(args, new PrintStream(new ByteArrayOutputStream()), new PrintStream(errors));
        err = errors.toString(StandardCharsets.UTF_8).trim();
        return code;
    }

    /**
     * Where the translator keeps its files in the Git repository.
     */
    GitRepository area() {
        return GitRepository.fromDirectory(git);
    }

    FileBasedConfig config() throws Exception {
        FileBasedConfig config = new FileBasedConfig(area().getConfigFile(), FS.DETECTED);
        config.load();
        return config;
    }

    /**
     * Configures the repository with the service counted as installed, so no daemon starts.
     */
    void configureInstalled() throws Exception {
        assertEquals(0, main("configure", git.getPath(), "--svn-url", url));
        FileBasedConfig config = config();
        config.setLong("install", null, "revision", 0);
        config.save();
    }

    static Repository open(File dir) throws IOException {
        return new FileRepositoryBuilder().setGitDir(dir).setMustExist(true).build();
    }

    static String note(Repository repo, String ref) throws IOException {
        RevWalk walk = new RevWalk(repo);
        // Notes hang off the commit at refs/svn/map and are keyed by the commit the ref resolves
        // to. A commit without a note gives null.
        NoteMap notes = NoteMap.read(repo.newObjectReader(), walk.parseCommit(repo.resolve("refs/svn/map")));
        ObjectId note = notes.get(repo.resolve(ref));
        return note == null ? null : new String(repo.open(note).getBytes(), StandardCharsets.UTF_8);
    }

    @Test
    void configureMakesABareRepositoryWithItsAreaAndRefusesASecondTime() throws Exception {
        assertEquals(0, main("configure", git.getPath(), "--svn-url", url, "--trunk", "main", "--limit", "5"));

        assertTrue(open(git).isBare());
        FileBasedConfig config = config();
        assertEquals(url, config.getString("svn", null, "url"));
        // "--trunk main" is stored as a main:refs/heads/master mapping, and "--limit 5" as
        // daemon.idleTimeout.
        assertEquals("main:refs/heads/master", config.getString("svn", null, "trunk"));
        assertEquals("5", config.getString("daemon", null, "idleTimeout"));
        assertTrue(area().getAuthorsFile().isFile());
        assertTrue(Files.readString(area().getPasswdFile().toPath()).endsWith(" secret"));

        assertEquals(1, main("configure", git.getPath(), "--svn-url", url));
        assertEquals("The repository at '" + git.getCanonicalPath() + "' is already configured.", err);
    }

    @Test
    void fetchMirrorsBranchesAndTagsWithNotesAndLaterOnlyTheNewRevision() throws Exception {
        assertTrue(git.mkdirs());
        // An existing but unconfigured directory makes fetch fail with exit 1, and the message
        // names the configure command to run.
        assertEquals(1, main("fetch", git.getPath()));
        assertEquals("'" + git.getCanonicalPath() + "' is not a configured location;\nrun 'translator configure "
                + git.getCanonicalPath() + "' first", err);
        configureInstalled();

        assertEquals(0, main("fetch", git.getPath()), err);
        Repository repo = open(git);
        assertEquals("add", new RevWalk(repo).parseCommit(repo.resolve("refs/heads/master")).getFullMessage());
        assertEquals("branch", new RevWalk(repo).parseCommit(repo.resolve("refs/heads/b1")).getFullMessage());
        // The tag was copied from trunk at r3, and trunk has not changed since r2, so the tag
        // peels to master's commit.
        assertEquals(repo.resolve("refs/heads/master"), repo.resolve("refs/tags/v1^{commit}"));
        assertEquals("r2 trunk", note(repo, "refs/heads/master"));
        assertEquals("r3 branches/b1", note(repo, "refs/heads/b1"));
        ObjectId map = repo.resolve("refs/svn/map");

        // This edit is r5. The next fetch must move master to it and add exactly one commit on the
        // notes ref, on top of the earlier one.
        put("edit", "trunk/a.txt", "two");
        assertEquals(0, main("fetch", git.getPath()), err);
        repo = open(git);
        assertEquals("r5 trunk", note(repo, "refs/heads/master"));
        assertEquals(map, repo.resolve("refs/svn/map~1"));
        assertEquals("edit", new RevWalk(repo).parseCommit(repo.resolve("refs/heads/master")).getFullMessage());
    }

    @Test
    void aGitCommitOnAMirroredBranchBecomesAnSvnRevisionOnTheNextSync() throws Exception {
        configureInstalled();
        assertEquals(0, main("fetch", git.getPath()), err);
        File work = new File(tmp, "work");
        // A non-bare clone makes an ordinary commit and pushes it into the mirror's master.
        run("git", "clone", "-q", git.getPath(), work.getPath());
        Files.writeString(new File(work, "b.txt").toPath(), "from git");
        run("git", "-C", work.getPath(), "add", "b.txt");
        run("git", "-C", work.getPath(), "-c", "user.name=Dev", "-c", "user.email=dev@example.com", "commit", "-q",
                "-m", "from git");
        run("git", "-C", work.getPath(), "push", "-q", "origin", "master");
        ObjectId sent = open(git).resolve("refs/heads/master");

        // This sync sends the pushed commit to SVN as r5, after the tag's r4. It keeps the commit
        // id unchanged and adds the note.
        assertEquals(0, main("fetch", git.getPath()), err);
        Repository repo = open(git);
        assertEquals(sent, repo.resolve("refs/heads/master"));
        assertEquals("r5 trunk", note(repo, "refs/heads/master"));
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        Process svn = new ProcessBuilder("svn", "log", "-r", "5", "-v", url).start();
        svn.getInputStream().transferTo(log);
        assertEquals(0, svn.waitFor());
        assertTrue(log.toString(StandardCharsets.UTF_8).contains("A /trunk/b.txt"), log.toString(StandardCharsets.UTF_8));
        assertTrue(log.toString(StandardCharsets.UTF_8).contains("from git"));
    }

    @Test
    void rebuildMakesTheGitSideAnewFromSvnAndAnSvnDirectoryGetsItsOwnRebuild() throws Exception {
        configureInstalled();
        assertEquals(0, main("fetch", git.getPath()), err);
        Repository repo = open(git);
        ObjectId master = repo.resolve("refs/heads/master");
        // Moving master onto b1 and adding a ref with no SVN source gives the rebuild wrong and
        // extra refs to repair.
        run("git", "--git-dir=" + git, "update-ref", "refs/heads/master", "refs/heads/b1");
        run("git", "--git-dir=" + git, "update-ref", "refs/heads/stray", "refs/heads/b1");

        assertEquals(0, main("fetch", "--rebuild", git.getPath()), err);
        repo = open(git);
        assertEquals(master, repo.resolve("refs/heads/master"));
        assertEquals(null, repo.resolve("refs/heads/stray"));
        assertEquals("r2 trunk", note(repo, "refs/heads/master"));

        // For an SVN repository path, the rebuild removes the run directory, so the directory is
        // made here to see it go.
        File state = SvnRepository.fromCanonicalPath(svn.getCanonicalFile()).getRunDir();
        assertTrue(state.mkdirs());
        assertEquals(0, main("fetch", "--rebuild", svn.getPath()), err);
        assertFalse(state.exists());
    }

    @Test
    void theFirstFetchInstallsTheServiceWhoseDaemonFetchesUntilUninstallStopsIt() throws Exception {
        // The install revision is left unset here, so the first fetch installs the service and
        // starts a daemon. A fetchInterval of 1 makes it poll often.
        assertEquals(0, main("configure", git.getPath(), "--svn-url", url, "--limit", "30"));
        FileBasedConfig config = config();
        config.setInt("svn", null, "fetchInterval", 1);
        config.save();

        assertEquals(0, main("fetch", git.getPath()), err);
        File pidFile = area().getDaemonPidFile();
        long pid = Long.parseLong(Files.readString(pidFile.toPath()).trim());
        assertTrue(ProcessHandle.of(pid).isPresent());
        // Install records 4, the newest SVN revision at that point.
        assertEquals(4, config().getLong("install", null, "revision", -1));

        put("edit", "trunk/a.txt", "two");
        // The test waits up to 60 seconds, checking every 500 ms, for the daemon alone to fetch
        // r5.
        long end = System.currentTimeMillis() + 60000;
        while (!"r5 trunk".equals(note(open(git), "refs/heads/master")) && System.currentTimeMillis() < end) {
            Thread.sleep(500);
        }
        assertEquals("r5 trunk", note(open(git), "refs/heads/master"));

        // Uninstall stops the daemon and removes its pid file and the config file, but keeps the
        // password file. A second uninstall then exits 1.
        assertEquals(0, main("uninstall", git.getPath()), err);
        assertFalse(ProcessHandle.of(pid).map(ProcessHandle::isAlive).orElse(false));
        assertFalse(pidFile.exists());
        assertFalse(area().getConfigFile().exists());
        assertTrue(area().getPasswdFile().exists());
        assertEquals(1, main("uninstall", git.getPath()));
        assertTrue(err.startsWith("'" + git.getCanonicalPath() + "' is not a "), err);
    }

    @Test
    void uninstallWithPurgeRemovesTheRepository() throws Exception {
        configureInstalled();
        assertEquals(0, main("uninstall", "--purge", git.getPath()), err);
        // With --purge, the whole Git directory is deleted as well.
        assertFalse(git.exists());
    }

    @Test
    void registerNeedsAKeyAndRefusesEveryKey() throws Exception {
        configureInstalled();
        assertEquals(1, main("register", git.getPath()));
        assertEquals("No registration key provided.", err);

        File key = new File(tmp, "key");
        Files.writeString(key.toPath(), "id=K1\nvalue=v\nowner=o\nlevel=l\nuntil=2999-01-01\n");
        // A well-formed key file is still refused, and no license file appears in the
        // configuration directory.
        assertEquals(1, main("register", "--key", key.getPath(), git.getPath()));
        assertNotNull(err);
        assertFalse(new File(area().getConfDir(), "license").exists());
    }
}
