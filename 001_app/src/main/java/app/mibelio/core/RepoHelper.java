/*
 * Static helpers over the JGit repository behind a MibeLioRepository: rebuilding commits and tags
 * as builders, reading and classifying blobs, moving files between ref-mapped locations and the
 * git directory, staging and unstaging work-tree files, peeling ids down to trees and gathering
 * every object id reachable from the refs. No state is kept between calls. Each method that
 * creates a RevWalk disposes or releases it in a finally block, and each index edit holds the
 * DirCache lock until its commit, then fires an IndexChangedEvent after unlocking.
 */
package app.mibelio.core;

import app.commit.Ancestor;
import app.commit.RefName;
import app.commit.Revision;
import app.mibelio.core.tree.ObjectSource;
import app.mibelio.core.tree.TreeDiff;
import app.mibelio.core.tree.TreeSnapshot;
import app.mibelio.core.tree.entry.EntryRef;
import app.mibelio.core.walk.RevisionIterator;
import app.mibelio.core.format.CommitFormat;
import app.mibelio.errors.AppException;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import lombok.SneakyThrows;

import org.eclipse.jgit.diff.RawText;
import org.eclipse.jgit.dircache.DirCache;
import org.eclipse.jgit.dircache.DirCacheEditor;
import org.eclipse.jgit.dircache.DirCacheEditor.DeletePath;
import org.eclipse.jgit.errors.LargeObjectException;
import org.eclipse.jgit.events.IndexChangedEvent;
import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.ObjectLoader;
import org.eclipse.jgit.lib.ObjectStream;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.TagBuilder;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevObject;
import org.eclipse.jgit.revwalk.RevTag;
import org.eclipse.jgit.revwalk.RevTree;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.util.io.EolCanonicalizingInputStream;
import org.tmatesoft.svn.core.SVNException;

public class RepoHelper {

    /**
     * Copies tree, author, committer, encoding, message and parent ids, so a caller can change
     * some fields and insert a new commit with the rest intact.
     */
    public static CommitBuilder toCommitBuilder(RevCommit commit) {
        CommitBuilder b = new CommitBuilder();
        b.setTreeId(commit.getTree());
        b.setAuthor(commit.getAuthorIdent());
        b.setCommitter(commit.getCommitterIdent());
        b.setEncoding(commit.getEncoding());
        b.setMessage(commit.getFullMessage());
        b.setParentIds(commit.getParents());
        return b;
    }

    /**
     * Copies message, target object, tag name and tagger into a builder for rewriting an annotated
     * tag.
     */
    public static TagBuilder toTagBuilder(RevTag tag) {
        TagBuilder b = new TagBuilder();
        b.setMessage(tag.getFullMessage());
        b.setObjectId(tag.getObject());
        b.setTag(tag.getTagName());
        b.setTagger(tag.getTaggerIdent());
        return b;
    }

    /**
     * Reads the loader's stream into memory in 1024-byte chunks; readBlobBytes uses it when
     * getBytes refuses a large object. An IOException is rethrown wrapped in AppException.
     */
    @SneakyThrows
    public static byte[] readAllBytes(Repository repo, ObjectLoader loader) {
        try {
            ObjectStream input = loader.openStream();
            ByteArrayOutputStream output = new ByteArrayOutputStream();

            byte[] buffer = new byte[1024];
            int n;
            while ((n = input.read(buffer)) != -1) {
                output.write(buffer, 0, n);
            }

            input.close();
            return output.toByteArray();
        } catch (IOException e) {
            throw AppException.wrap(e);
        }
    }


    /**
     * With write false, deletes the file mapped to ref, if any, and ignores relPath. With write
     * true, moves relPath under the git directory to the mapped file: nothing happens if the
     * source is missing, and the source is deleted even when ref has no mapped file.
     */
    public static void syncFile(MibeLioRepository repo, RefName ref, String relPath, boolean write) {
        GitLocation loc = repo.getLocation();
        File file = loc.fileFor(ref);
        File gdir = loc.getDirectory();

        File src = new File(gdir, relPath);
        if (!write) {
            if (file != null) {
                FileUtils.delete(file);
            }
            return;
        }

        if (!src.exists()) {
            return;
        }

        if (file != null) {
            FileUtils.copyFile(src, file);
        }
        FileUtils.delete(src);
    }

    /**
     * Copies the ref's mapped file to path under the git directory; returns false without copying
     * when ref has no mapped file or that file does not exist.
     */
    public static boolean exportFile(MibeLioRepository repo, RefName ref, String path) {
        GitLocation loc = repo.getLocation();
        File file = loc.fileFor(ref);
        File gdir = loc.getDirectory();
        File target = new File(gdir, path);
        if (file == null || !file.exists()) {
            return false;
        }
        FileUtils.copyFile(file, target);
        return true;
    }

    @SneakyThrows
    public static void stageFile(MibeLioRepository repo, File file) {
        Repository git = repo.getRepository();
        File root = git.getWorkTree();


        long size;
        // With binary detection on, a file that looks binary (a NUL byte) keeps its CRLFs.
        EolCanonicalizingInputStream in = openEolStream(file);
        try {
            // The size passed to writeBlobStream must be the converted length, so the file is
            // first read through the same EOL conversion only to count it; two one-letter lines
            // ending in CRLF are 6 bytes on disk but count as 4.
            size = FileUtils.countBytes(in);
        } finally {
            FileUtils.closeQuietly(in);
        }

        in = openEolStream(file);
        Revision blob;
        try {
            // A fresh stream is needed because the counting pass consumed the first one; the blob
            // is written from the converted bytes, so its id is that of the LF form.
            blob = repo.writeBlobStream(in, size);
        } finally {
            FileUtils.closeQuietly(in);
        }

        String path = PathUtil.relativize(root, file);
        AppLogger.check(path);
        // The lock is held across edit and commit and released in finally, so a failed commit
        // still unlocks the index; the change event is fired only when no exception escaped.
        DirCache index = git.lockDirCache();
        try {
            DirCacheEditor editor = index.editor();
            ObjectInserter ins = git.newObjectInserter();
            try {
                editor.add(new StageEntry(path, size, file, blob));
                editor.commit();
            } finally {
                ins.release();
            }
        } finally {
            index.unlock();
        }
        repo.getRepository().fireEvent(new IndexChangedEvent());
    }

    @SneakyThrows
    public static void unstageFile(MibeLioRepository repo, File file) {
        Repository git = repo.getRepository();
        File root = git.getWorkTree();


        // Uses the same work-tree-relative path as stageFile, so the entry staged there is the one
        // DeletePath removes here.
        String path = PathUtil.relativize(root, file);
        AppLogger.check(path);
        DirCache index = git.lockDirCache();
        try {
            DirCacheEditor editor = index.editor();
            editor.add(new DeletePath(path));
            editor.commit();
        } finally {
            index.unlock();
        }
        repo.getRepository().fireEvent(new IndexChangedEvent());
    }

    /**
     * Returns null for a null record and also when no remote entry matches the record's locator.
     */
    public static Ancestor getNodeFor(MibeLioRepository repo, BlobRecord rec) {
        if (rec == null) {
            return null;
        }
        RemoteEntry r = repo.findEntryByLocator(rec);
        return r == null ? null : r.getAncestor();
    }

    /**
     * Collects everything the commit iterator yields into one list; the RevWalk is disposed even
     * if iteration fails.
     */
    public static List listObjectsOf(MibeLioRepository repo, RevCommit commit) {
        List ret = new ArrayList();
        RevWalk w = new RevWalk(repo.getRepository());
        try {
            RevisionIterator i = newCommitWalker(w, commit);
            while (i.hasNext()) {
                ret.add(i.next());
            }
        } finally {
            w.dispose();
        }
        return ret;
    }

    public static boolean isBinaryObject(Repository repo, Revision blob) {
        InputStream in = openBlobStream(repo, blob);
        // Passing true makes isBinaryStream close the blob stream in its finally block after
        // RawText has checked it.
        return isBinaryStream(in, true);
    }

    public static Revision resolveEntryBlob(MibeLioRepository repo, EntryRef ent) {
        return resolveEntryBlobAt(repo, ent, repo.getPathMapping());
    }

    public static boolean hasExecutableFs(MibeLioRepository repo) {
        return repo.isFileMode() && repo.getRepository().getFS().supportsExecute();
    }

    /**
     * Errors from close are swallowed so they cannot replace the result or the exception being
     * thrown.
     */
    @SneakyThrows
    private static boolean isBinaryStream(InputStream in, boolean close) {
        try {
            return RawText.isBinary(in);
        } catch (IOException e) {
            throw AppException.wrap(e);
        } finally {
            try {
                if (close) {
                    in.close();
                }
            } catch (IOException e) { /* ignore close errors */ }
        }
    }

    private static EolCanonicalizingInputStream openEolStream(File file) {
        InputStream in = FileUtils.openInput(file);
        // The true flag turns on binary detection, which stageFile relies on to leave binary files
        // unconverted.
        return new EolCanonicalizingInputStream(new BufferedInputStream(in), true);
    }

    public static Revision resolveEntryBlobAt(MibeLioRepository repo, EntryRef ent, CommitFormat source) {
        return ent.resolve(source);
    }

    public static byte[] readBlobBytes(Repository repo, Revision blob) {
        ObjectLoader loader = openBlobLoader(repo, blob);
        try {
            // getBytes throws LargeObjectException for objects too big to hold as one array; the
            // bytes are then read through the stream instead.
            return loader.getBytes();
        } catch (LargeObjectException e) {
            return readAllBytes(repo, loader);
        }
    }

    @SneakyThrows
    public static InputStream openBlobStream(Repository repo, Revision blob) {
        try {
            ObjectLoader loader = openBlobLoader(repo, blob);
            try {
                // Small blobs are buffered whole; large ones come back as the loader's own stream,
                // which the caller must close.
                return new ByteArrayInputStream(loader.getBytes());
            } catch (LargeObjectException e) {
                try {
                    return loader.openStream();
                } catch (IOException e2) {
                    throw AppException.wrap(e2);
                }
            }
        } catch (OutOfMemoryError e) {
            AppLogger.get().error(e.getMessage(), e);
            // The error is logged and rethrown with the blob id and repository directory so the
            // failing object can be found.
            throw new OutOfMemoryError("Out-of-memory when trying to load blob " + blob + " from "
                + repo.getDirectory() +".");
        }
    }

    @SneakyThrows
    public static ObjectLoader openBlobLoader(Repository repo, Revision blobId) {
        try {
            ObjectLoader loader = repo.open(Revision.unwrap(blobId));
            // The type check guards against reading a tree, commit or tag as file content.
            AppLogger.check(loader.getType() == Constants.OBJ_BLOB, "Objetct " + blobId + " is not a blob");
            return loader;
        } catch (IOException e) {
            throw AppException.wrap(e);
        }
    }

    public static RevisionIterator newCommitWalker(RevWalk w, RevCommit commit) {
        return new CommitIterator(w, commit);
    }

    public static Revision writeIndexTree(MibeLioRepository repo) {
        return new TreeSnapshot().snapshot(repo);
    }

    @SneakyThrows
    public static RevCommit parseCommitOrFail(RevWalk walk, AnyObjectId id) throws IOException {
        try {
            return walk.parseCommit(id);
        } catch (LargeObjectException e) {
            AppLogger.get().error(e.getMessage(), e);
            throw new IOException(e.getMessage());
        }
    }

    public static RevCommit commitOf(MibeLioRepository repo, RefName ref) {
        return repo.getCommit(repo.getObjectIdOrFail(ref));
    }


    @SneakyThrows
    public static Revision peelToTreeId(MibeLioRepository repo, NodeContent base) {
        // Peels at most one tag level and then a commit to its tree: a tag on a commit ends at
        // that commit's tree, while a tag on another tag ends at the inner tag's id. A tree or
        // blob id is returned unchanged.
        Revision tree = resolveRefId(repo, base);
        RevWalk w = new RevWalk(repo.getRepository());
        try {
            RevObject obj = parseObject(tree, w);
            if (obj.getType() == Constants.OBJ_TAG) {
                AppLogger.check(obj instanceof RevTag);
                RevTag tag = (RevTag) obj;
                tree = Revision.wrap(tag.getObject());
            }

            obj = parseObject(tree, w);
            if (obj.getType() == Constants.OBJ_COMMIT) {
                AppLogger.check(obj instanceof RevCommit);
                RevCommit commit = (RevCommit) obj;
                tree = Revision.wrap(commit.getTree());
            }

            return tree;
        } catch (IOException e) {
            throw AppException.wrap(e);
        } finally {
            w.dispose();
        }
    }

    @SneakyThrows
    private static RevObject parseObject(Revision obj, RevWalk w) throws IOException {
        // parseBody loads the object's headers so the tag target and commit tree read by
        // peelToTreeId are available.
        RevObject r = w.parseAny(obj.getId());
        if (r == null) {
            throw new AppException("Cannot load object " + obj);
        }
        w.parseBody(r);
        return r;
    }

    public static Revision resolveRefId(MibeLioRepository repo, NodeContent obj) throws AppException {
        // An explicit id wins; otherwise the ref is peeled, and a null result raises AppException
        // naming the object.
        if (obj.hasId()) {
            return obj.getId();
        }
        Revision id = repo.peelToObjectId(obj.getRef(), false);
        if (id == null) {
            throw new AppException("Cannot resolve " + obj);
        }
        return id;
    }

    @SneakyThrows
    public static Collection collectAllIds(MibeLioRepository repo) {
        // A LinkedList keeps duplicates, so a tree or entry shared by several commits can appear
        // more than once.
        Collection ret = new LinkedList();
        RevWalk walk = new RevWalk(repo.getRepository());
        walk.reset();
        try {
            // Every ref is handled before the walk is iterated, so commits from all refs are
            // marked as starts and the single pass in collectReachable covers everything they
            // reach.
            for (RefName ref : (Collection<RefName>) repo.listRefNames()) {
                Revision rid = repo.peelToObjectId(ref, false);
                AppLogger.check(rid);
                ret = collectObjectIds(ret, walk, rid);
            }
            ret = collectReachable(ret, walk, repo);
        } catch (IOException e) {
            throw AppException.wrap(e);
        } catch (SVNException e) {
            throw AppException.wrap(e);
        } finally {
            walk.release();
        }
        return ret;
    }


    @SneakyThrows
    public static void checkSvnUuid(BranchRef ref) {
        // A missing repository UUID is treated as fatal and reported with the repository URL.
        if (ref.getUuid() == null) {
            throw new AppException("Unable to fetch uuid of SVN repository " + ref.getRepoUrl());
        }
    }


    private static Collection collectReachable(Collection ret, RevWalk walk, MibeLioRepository repo) {
        // Each commit adds its own id, its root tree id and the ids the tree listener reports for
        // that tree.
        Iterator ci = walk.iterator();
        while (ci.hasNext()) {
            RevCommit c = (RevCommit) ci.next();
            RevTree tree = c.getTree();
            ret.add(Revision.wrapNonZero(c.getId()));
            ret.add(Revision.wrapNonZero(tree.getId()));
            ret = collectTreeIds(ret, repo, tree);
        }
        return ret;
    }

    private static Collection collectTreeIds(final Collection ret, MibeLioRepository repo, RevTree tree) {

        TreeDiff diff = new TreeDiff();
        diff.addSource(new ObjectSource(repo, Revision.wrapNonZero(tree.getId())));
        diff.setRecursive(false);
        // With recursion turned off, the diff over a single source reports the tree's entries to
        // EntryIdCollector, which appends them to the same collection that is returned.
        diff.addListener(new EntryIdCollector(ret));
        diff.run();

        return ret;
    }

    private static Collection collectObjectIds(Collection ret, RevWalk walk, Revision id) throws IOException {
        RevObject obj = walk.parseAny(id.getId());
        walk.parseBody(obj);
        // Commits are only marked as walk starts here and recorded later by collectReachable; a
        // tag records its own id and recurses into its target, so a chain of tags is recorded in
        // full; any other type is recorded directly.
        switch (obj.getType()) {
            case Constants.OBJ_COMMIT:
                walk.markStart((RevCommit) obj);
                break;
            case Constants.OBJ_TAG: {
                RevTag t = (RevTag) obj;
                ret.add(Revision.wrapNonZero(t.getId()));
                return collectObjectIds(ret, walk, Revision.wrap(t.getObject()));
            }
            default:
                ret.add(Revision.wrapNonZero(obj.getId()));
                break;
        }

        return ret;
    }

    public static String normalizedMessageOf(RevCommit commit) {
        return normalizeMessage(commit.getFullMessage());
    }

    public static String normalizeMessage(String message) {
        if (message == null) {
            return "";
        }
        // Branch names are resolved before cleaning, so the cleaner works on the resolved text; a
        // null message becomes an empty string without reaching either step.
        message = BranchNameResolver.instance().resolve(message);
        return MessageCleaner.instance().clean(message);
    }
}
