/*
 * Tests MibeLioRepository's Git-side operations on a fresh working repository. Covered are
 * staging, tree, commit, tag and blob writes, ref and HEAD resolution, message normalization,
 * end-of-line handling for text and binary files, and branch lookup for a remote with no fetch
 * bindings.
 */
package app.mibelio.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.RefUpdate;
import org.eclipse.jgit.lib.TagBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.commit.FileSystemAccess;
import app.commit.RefName;
import app.commit.Revision;
import app.commit.TransportType;

class MibeLioRepositoryTest {

    @TempDir
    File tmp;

    @Test
    void writesObjectsAndResolvesRefsTagsAndTrackedFiles() throws Exception {
        MibeLioRepository repo = MibeLioRepository.open(tmp, null, FileSystemAccess.DEFAULT);
        // false makes a non-bare repository, so files in tmp form the working tree that gets
        // staged.
        repo.getRepository().create(false);
        File file = new File(tmp, "dir/a.txt");
        file.getParentFile().mkdirs();
        // The CRLF endings let the test check the text conversion made when staging.
        Files.write(file.toPath(), "a\r\nb\r\n".getBytes(StandardCharsets.UTF_8));
        RepoHelper.stageFile(repo, file);
        assertEquals(Collections.singletonList("dir/a.txt"), repo.listMatchingFiles());

        Revision tree = RepoHelper.writeIndexTree(repo);
        CommitBuilder commit = new CommitBuilder();
        PersonIdent who = new PersonIdent("A", "a@example.org");
        commit.setTreeId(tree.getId());
        commit.setAuthor(who);
        commit.setCommitter(who);
        // The expected normalized result is "first\n\nbody\n": CRLFs become LF, the run of blank
        // lines collapses to one, and the trailing spaces after body are dropped.
        commit.setMessage("first\r\n\r\n\r\nbody  \n");
        Revision id = repo.writeCommit(commit);
        RefUpdate update = repo.getRepository().updateRef("refs/heads/master");
        update.setNewObjectId(id.getId());
        update.update();

        // HEAD is symbolic, so resolving it gives the master ref and not just an id.
        assertEquals(new RefName("refs/heads/master"), repo.resolveRevision(new RefName("HEAD")).getRef());
        assertEquals(tree, repo.getTreeId(id));
        assertEquals("first\n\nbody\n", RepoHelper.normalizedMessageOf(repo.getCommit(id)));

        TagBuilder tag = new TagBuilder();
        tag.setObjectId(id.getId(), Constants.OBJ_COMMIT);
        tag.setTag("v1");
        tag.setTagger(who);
        tag.setMessage("v1");
        Revision tagId = repo.writeTag(tag);
        RefUpdate tagRef = repo.getRepository().updateRef("refs/tags/v1");
        tagRef.setNewObjectId(tagId.getId());
        tagRef.update();
        // getObjectId peels the annotated tag to its commit, while peelToObjectId with false
        // returns the tag object itself.
        assertEquals(id, repo.getObjectId(new RefName("refs/tags/v1")));
        assertEquals(tagId, repo.peelToObjectId(new RefName("refs/tags/v1"), false));
        assertNull(repo.getObjectId(new RefName("refs/heads/none")));

        byte[] content = "blob".getBytes(StandardCharsets.UTF_8);
        assertArrayEquals(content, repo.readBlob(repo.writeBlob(content)));
        // Staging stored "a\r\nb\r\n" as "a\nb\n".
        assertArrayEquals("a\nb\n".getBytes(StandardCharsets.UTF_8),
                repo.readBlob(RepoHelper.resolveRefId(repo, new NodeContent(Revision.wrap(
                        repo.getRepository().readDirCache().getEntry("dir/a.txt").getObjectId())))));
        repo.close();
    }

    @Test
    void stagesBinaryContentUnchanged() throws Exception {
        MibeLioRepository repo = MibeLioRepository.open(tmp, null, FileSystemAccess.DEFAULT);
        repo.getRepository().create(false);
        File file = new File(tmp, "a.bin");
        // The zero byte marks the content as binary, so its CRLFs must survive staging untouched.
        byte[] content = {0, 1, '\r', '\n', 2, '\r', '\n'};
        Files.write(file.toPath(), content);
        RepoHelper.stageFile(repo, file);
        assertArrayEquals(content, repo.readBlob(Revision.wrap(
                repo.getRepository().readDirCache().getEntry("a.bin").getObjectId())));
        repo.close();
    }

    @Test
    void remoteWithoutFetchBindingsResolvesNoBranch() throws Exception {
        MibeLioRepository repo = MibeLioRepository.open(tmp, null, FileSystemAccess.DEFAULT);
        repo.getRepository().create(false);
        // The remote has a url but no fetch lines, so no path is bound to a branch.
        repo.getRepository().getConfig().setString("svn-remote", "svn", "url", "file:///svn");
        repo.getRepository().getConfig().save();
        // reopen lets the saved config be read again.
        repo.reopen();
        assertNull(repo.getSvnConfig().getBranch(TransportType.SVN).getIndex().resolve("trunk/a"));
        repo.close();
    }
}
