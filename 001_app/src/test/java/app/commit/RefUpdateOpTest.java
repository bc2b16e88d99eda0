/*
 * Tests RefUpdateOp's ways of changing refs. Running it with a revision creates or moves a ref,
 * and with null deletes it. updateRefTo moves a ref, applyChange on HEAD either links HEAD to a
 * branch or moves the branch it is linked to, and linkHead relinks HEAD. The second test checks
 * that applyWithHandler calls the listener's onUpdate only when the moved branch is the
 * checked-out one, and that it creates a missing branch.
 */
package app.commit;

import static app.commit.UpdateToRevisionOperationTest.cloneOf;
import static app.commit.UpdateToRevisionOperationTest.fetch;
import static app.commit.UpdateToRevisionOperationTest.mucc;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jgit.lib.Repository;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.mibelio.core.MibeLioRepository;
import app.mibelio.core.NodeContent;

class RefUpdateOpTest {

    @TempDir
    File tmp;

    @Test
    void createsMovesLinksAndDeletesARef() throws Exception {
        SvnUrl url = SvnRepos.create(new File(tmp, "svn"), "trunk", "branches", "tags");
        // A second revision gives trunk a parent commit: head is this revision's commit and parent
        // is the layout commit.
        mucc(url, "more", "mkdir", "trunk/d");
        MibeLioRepository repo = cloneOf(url, new File(tmp, "git"));
        fetch(repo);
        Repository git = repo.getRepository();
        Revision head = Revision.wrap(git.resolve("refs/remotes/svn/trunk"));
        Revision parent = Revision.wrap(git.resolve("refs/remotes/svn/trunk~1"));
        RefName topic = new RefName("refs/heads/topic");

        new RefUpdateOp(repo, topic, parent).run(Monitor.NONE);
        assertEquals(parent.getId(), git.resolve("refs/heads/topic"));

        RefUpdateOp.updateRefTo(repo, topic, head, false);
        assertEquals(head.getId(), git.resolve("refs/heads/topic"));

        RefUpdateOp.applyChange(repo, RefName.HEAD, new NodeContent(topic));
        assertEquals("refs/heads/topic", git.getFullBranch());
        // With HEAD linked to topic, applying a revision to HEAD moves topic rather than detaching
        // HEAD.
        RefUpdateOp.applyChange(repo, RefName.HEAD, new NodeContent(parent));
        assertEquals(parent.getId(), git.resolve("refs/heads/topic"));

        // HEAD is linked back to master first, so the branch being deleted is no longer the
        // checked-out one.
        RefUpdateOp.linkHead(repo, RefName.DEFAULT_BRANCH);
        new RefUpdateOp(repo, topic, null).run(Monitor.NONE);
        assertNull(git.resolve("refs/heads/topic"));
        assertEquals("refs/heads/master", git.getFullBranch());
        repo.close();
    }

    @Test
    void movingTheCheckedOutBranchTellsTheListenerAndANewBranchIsCreated() throws Exception {
        SvnUrl url = SvnRepos.create(new File(tmp, "svn"), "trunk", "branches", "tags");
        File text = new File(tmp, "f.txt");
        Files.writeString(text.toPath(), "text");
        mucc(url, "more", "put", text.getPath(), "trunk/f.txt");
        MibeLioRepository repo = cloneOf(url, new File(tmp, "git"));
        fetch(repo);
        Repository git = repo.getRepository();
        Revision head = Revision.wrap(git.resolve("refs/remotes/svn/trunk"));
        Revision parent = Revision.wrap(git.resolve("refs/remotes/svn/trunk~1"));
        List<NodeContent> updates = new ArrayList<NodeContent>();
        // Records every ref content passed to onUpdate, so the test can count notifications.
        UpdateToRevisionOperationTest.Listener listener = new UpdateToRevisionOperationTest.Listener() {
            public void onUpdate(MibeLioRepository repository, NodeContent ref, boolean certain) {
                updates.add(ref);
            }
        };

        // master is checked out, so moving it to the parent commit makes one notification and
        // keeps HEAD linked to master.
        RefUpdateOp.applyWithHandler(repo, RefName.DEFAULT_BRANCH, new NodeContent(parent), listener);
        assertEquals(1, updates.size());
        assertEquals(parent.getId(), git.resolve("refs/heads/master"));
        assertEquals("refs/heads/master", git.getFullBranch());

        // topic does not exist and is not checked out; it is created at head, and the count stays
        // at 1.
        RefUpdateOp.applyWithHandler(repo, new RefName("refs/heads/topic"), new NodeContent(head), listener);
        assertEquals(head.getId(), git.resolve("refs/heads/topic"));
        assertEquals(1, updates.size());
        repo.close();
    }
}
