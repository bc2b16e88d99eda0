/*
 * Tests the submodule commands on a parent clone of proj whose .gitsvnextmodules entries point at
 * other projects in the same SVN repository. The setup creates proj and lib layouts as revision 1,
 * files as revision 2 and a lib edit as revision 3, then clones and fetches proj into work.
 * writeModules overwrites the modules file with a single entry, status() reports the state of each
 * entry, and update() runs one SubmoduleUpdater. The tests cover initializing at a pinned
 * revision, status changes, filtering, adding an existing clone, renaming, reinitializing a broken
 * child, creating a child from settings, and updating two children at once.
 */
package app.commit;

import static app.commit.UpdateToRevisionOperationTest.cloneOf;
import static app.commit.UpdateToRevisionOperationTest.fetch;
import static app.commit.UpdateToRevisionOperationTest.mucc;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.eclipse.jgit.lib.Repository;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.mibelio.core.MibeLioRepository;
import app.mibelio.core.notify.ChangeNotifier;

class SubmodulesTest {

    @TempDir
    File tmp;

    SvnUrl url;
    MibeLioRepository parent;
    File work;

    @BeforeEach
    void parentWithLibrary() throws Exception {
        url = SvnRepos.create(new File(tmp, "svn"), "proj", "proj/trunk", "proj/branches", "proj/tags", "lib",
                "lib/trunk", "lib/branches", "lib/tags");
        File a = new File(tmp, "a.txt");
        Files.writeString(a.toPath(), "one");
        mucc(url, "files", "put", a.getPath(), "proj/trunk/p.txt", "put", a.getPath(), "lib/trunk/l.txt");
        Files.writeString(a.toPath(), "two");
        mucc(url, "edit lib", "put", a.getPath(), "lib/trunk/l.txt");
        work = new File(tmp, "parent");
        parent = cloneOf(url.appendPath("proj"), work);
        fetch(parent);
    }

    /**
     * The file is overwritten, not appended, and always names its one entry "lib"; path, url and
     * revision vary per test.
     */
    private void writeModules(String path, String kept, long revision) throws Exception {
        Files.writeString(new File(work, ".gitsvnextmodules").toPath(), "[submodule \"lib\"]\n\tpath = " + path
                + "\n\turl = " + kept + "\n\trevision = " + revision + "\n\tremote = svn\n"
                + "\tfetch = trunk:refs/remotes/svn/trunk\n\tfetch = branches/*:refs/remotes/svn/*\n"
                + "\tfetch = tags/*:refs/remotes/svn/tags/*\n\tbranch = trunk:refs/remotes/svn/trunk\n");
    }

    /**
     * With checking enabled, the status command compares each child with its entry; callers cast
     * the returned elements to ChangeNode.
     */
    private List<?> status() {
        SubmoduleStatusCommand status = new SubmoduleStatusCommand(parent);
        status.setCheckStatus(true);
        status.run(Monitor.NONE);
        return status.getStatus().getActiveList();
    }

    private void update() {
        new SubmoduleUpdater(parent, new UpdateToRevisionOperationTest.Listener(), ChangeNotifier.DEFAULT, false, false)
                .run(Monitor.NONE);
    }

    @Test
    void updateInitializesAndFetchesTheChildAtThePinnedRevision() throws Exception {
        // Pinning revision 3 makes the child's HEAD commit map to revision 3, the lib edit, with
        // HEAD on master.
        writeModules("lib", url.appendPath("lib").toString(), 3);
        update();
        MibeLioRepository child = MibeLioRepository.open(new File(work, "lib"), null, FileSystemAccess.DEFAULT);
        Repository git = child.getRepository();
        assertEquals(3, child.getObjectCreator().find(child.getObjectId(RefName.HEAD)).getRevision());
        assertEquals("refs/heads/master", git.getFullBranch());
        child.close();
    }

    @Test
    void statusComparesTheChildHeadWithThePinnedRevision() throws Exception {
        // Before any update the child is NOT_INITIALIZED; after update it is OK at the lib URL.
        // Re-pinning at revision 2 without updating then gives SWITCHED.
        writeModules("lib", url.appendPath("lib").toString(), -1);
        assertEquals(WorkingCopyStatus.NOT_INITIALIZED, ((ChangeNode) status().get(0)).getStatus());
        update();
        ChangeNode node = (ChangeNode) status().get(0);
        assertEquals(WorkingCopyStatus.OK, node.getStatus());
        assertEquals(url.appendPath("lib"), node.getActualUrl());

        writeModules("lib", url.appendPath("lib").toString(), 2);
        assertEquals(WorkingCopyStatus.SWITCHED, ((ChangeNode) status().get(0)).getStatus());
    }

    @Test
    void updateFiltersByPathAndByName() throws Exception {
        // The entry's name is "lib" but its path is "libdir".
        writeModules("libdir", url.appendPath("lib").toString(), -1);
        SubmoduleUpdater byName = new SubmoduleUpdater(parent, new UpdateToRevisionOperationTest.Listener(),
                ChangeNotifier.DEFAULT, false, false);
        // Filtering by the name "libdir" matches no entry, so no child repository is created.
        byName.setSubmoduleName("libdir");
        byName.run(Monitor.NONE);
        assertFalse(new File(work, "libdir/.git").exists());

        SubmoduleUpdater byPath = new SubmoduleUpdater(parent, new UpdateToRevisionOperationTest.Listener(),
                ChangeNotifier.DEFAULT, false, false);
        // Filtering by the path "libdir" does match, and that update leaves the entry OK.
        byPath.setSubmodulePath("libdir");
        byPath.run(Monitor.NONE);
        assertEquals(WorkingCopyStatus.OK, ((ChangeNode) status().get(0)).getStatus());
    }

    @Test
    void addingAClonedChildKeepsItsUrlRelativeAndPinsItsHeadRevision() throws Exception {
        // The child is cloned and fetched in place before the add command runs, and closed so the
        // command opens it itself.
        MibeLioRepository child = cloneOf(url.appendPath("lib"), new File(work, "lib"));
        fetch(child);
        child.close();
        SubmoduleReconfigureCommand add = new SubmoduleReconfigureCommand(parent);
        add.setCreateNew(true);
        add.setNewName("lib");
        add.setNewPath("lib");
        add.run(Monitor.NONE);

        String text = Files.readString(new File(work, ".gitsvnextmodules").toPath());
        // The add stores the child URL in relative form, pins the revision of the child's head (3)
        // and records its trunk branch mapping.
        assertTrue(text.contains("url = ../../lib"), text);
        assertTrue(text.contains("revision = 3"), text);
        assertTrue(text.contains("branch = trunk:refs/remotes/svn/trunk"), text);
        assertEquals(WorkingCopyStatus.OK, ((ChangeNode) status().get(0)).getStatus());

        // Selecting the entry by its old path and giving a new name renames the section, and no
        // "lib" section is left.
        SubmoduleReconfigureCommand rename = new SubmoduleReconfigureCommand(parent);
        rename.setOldPath("lib");
        rename.setNewName("library");
        rename.run(Monitor.NONE);
        text = Files.readString(new File(work, ".gitsvnextmodules").toPath());
        assertTrue(text.contains("[submodule \"library\"]") && !text.contains("\"lib\""), text);
    }

    @Test
    void addingAClonedChildWithASecondSvnRemoteTakesTheRemoteOfItsHead() throws Exception {
        MibeLioRepository child = cloneOf(url.appendPath("lib"), new File(work, "lib"));
        fetch(child);
        // A second svn-remote named other, pointing at proj, is added to the child; the add still
        // takes its URL and revision from the lib remote.
        org.eclipse.jgit.lib.StoredConfig config = child.getRepository().getConfig();
        config.setString("svn-remote", "other", "url", url.appendPath("proj").toString());
        config.setString("svn-remote", "other", "fetch", "trunk:refs/remotes/other/trunk");
        config.save();
        child.close();
        SubmoduleReconfigureCommand add = new SubmoduleReconfigureCommand(parent);
        add.setCreateNew(true);
        add.setNewName("lib");
        add.setNewPath("lib");
        add.run(Monitor.NONE);

        String text = Files.readString(new File(work, ".gitsvnextmodules").toPath());
        assertTrue(text.contains("url = ../../lib") && text.contains("revision = 3"), text);
    }

    @Test
    void reinitializeMovesABrokenChildAsideAndRecreatesIt() throws Exception {
        writeModules("lib", url.appendPath("lib").toString(), -1);
        // The info operation creates the child directory without a head; a stray local file is
        // then put in it, and the status is NO_HEAD.
        SubmoduleInfoOperation init = new SubmoduleInfoOperation(parent, Options.DEFAULT, ChangeNotifier.DEFAULT);
        init.run(Monitor.NONE);
        Files.writeString(new File(work, "lib/mine.txt").toPath(), "local");
        assertEquals(WorkingCopyStatus.NO_HEAD, ((ChangeNode) status().get(0)).getStatus());

        // Reinitializing moves the old directory aside to lib~ with its contents, then recreates
        // lib with its branch URL set to the lib project.
        SubmoduleReinitializer reinit = new SubmoduleReinitializer(parent);
        reinit.setUrl("lib");
        reinit.run(Monitor.NONE);
        assertTrue(new File(work, "lib~/mine.txt").isFile());
        assertFalse(new File(work, "lib/mine.txt").exists());
        MibeLioRepository child = MibeLioRepository.open(new File(work, "lib"), null, FileSystemAccess.DEFAULT);
        assertEquals(url.appendPath("lib"), child.getSvnConfig().getBranch(TransportType.SVN).getSvnUrl());
        child.close();
    }

    @Test
    void settingsCommandCreatesTheRepositoryAndFetches() throws Exception {
        MibeLioRepository repo = MibeLioRepository.open(new File(tmp, "lib"), null, FileSystemAccess.DEFAULT);
        // The filter maps trunk, branches and tags the same way the modules entries do; one retry
        // is set before the run.
        SubmoduleSettingsCommand command = new SubmoduleSettingsCommand(repo, url.appendPath("lib"),
                new app.mibelio.core.RefFilter(new Ancestor("trunk:refs/remotes/svn/trunk"),
                        new Ancestor("branches/*:refs/remotes/svn/*"), new Ancestor("tags/*:refs/remotes/svn/tags/*")),
                TransportType.SVN, new UpdateToRevisionOperationTest.Listener(), Options.DEFAULT);
        command.setRetries(1);
        command.run(Monitor.NONE);
        // After the run, the trunk ref holds lib's content at revision 3, so the repository was
        // set up and fetched.
        assertEquals("l.txt=two", UpdateToRevisionOperationTest.files(repo.getRepository(), "refs/remotes/svn/trunk"));
        repo.close();
    }

    @Test
    void oneUpdateTakesEachChildToItsOwnRevision() throws Exception {
        MibeLioRepository lib = cloneOf(url.appendPath("lib"), new File(work, "lib"));
        fetch(lib);
        lib.close();
        SubmoduleReconfigureCommand add = new SubmoduleReconfigureCommand(parent);
        add.setCreateNew(true);
        add.setNewName("lib");
        add.setNewPath("lib");
        add.run(Monitor.NONE);
        File e = new File(tmp, "e.txt");
        Files.writeString(e.toPath(), "one");
        // These three mucc calls make ext revisions 4, 5 and 6, so ext's head is at revision 6.
        mucc(url, "ext", "mkdir", "ext", "mkdir", "ext/trunk", "put", e.getPath(), "ext/trunk/e.txt");
        Files.writeString(e.toPath(), "two");
        mucc(url, "ext edit", "put", e.getPath(), "ext/trunk/e.txt");
        Files.writeString(e.toPath(), "three");
        mucc(url, "ext edit again", "put", e.getPath(), "ext/trunk/e.txt");
        File modules = new File(work, ".gitsvnextmodules");
        // The lib entry is saved before writeModules overwrites the file; its pin goes from 3 to
        // 4, a revision in which only ext changed.
        String libEntry = Files.readString(modules.toPath()).replace("revision = 3", "revision = 4");
        writeModules("ext", "../../ext", -1);
        // The written "lib" section becomes "ext" (path ext, URL ../../ext), and the saved lib
        // entry is appended, giving two entries.
        Files.writeString(modules.toPath(), Files.readString(modules.toPath()).replace("\"lib\"", "\"ext\"") + libEntry);

        update();

        for (Object node : status()) {
            assertEquals(WorkingCopyStatus.OK, ((ChangeNode) node).getStatus());
        }
        MibeLioRepository ext = MibeLioRepository.open(new File(work, "ext"), null, FileSystemAccess.DEFAULT);
        // After one update every entry reports OK, and ext's HEAD maps to revision 6.
        assertEquals(6, ext.getObjectCreator().find(ext.getObjectId(RefName.HEAD)).getRevision());
        ext.close();
    }
}
