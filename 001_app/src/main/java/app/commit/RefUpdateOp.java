/*
 * Writes git refs through JGit's RefUpdate, either setting a ref to a commit, deleting it or
 * making it symbolic. updateRefWithLog is the single write path for commits: a null commit deletes
 * the ref, any other commit is force-written, and any result other than FAST_FORWARD, FORCED, NEW
 * or NO_CHANGE becomes an AppException. applyWithHandler first resolves the ref to its leaf. If
 * HEAD points at that leaf and the tree differs, the listener is closed, HEAD is detached at its
 * old commit, the update is reported and HEAD's earlier content is restored. Only then is the ref
 * itself changed.
 */
package app.commit;

import app.mibelio.core.AppLogger;
import app.mibelio.core.MibeLioRepository;
import app.mibelio.core.NodeContent;
import app.mibelio.core.RepoHelper;
import app.mibelio.errors.AppException;

import java.io.IOException;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectIdRef;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.RefUpdate;
import org.eclipse.jgit.lib.Repository;

/**
 * Operations with single ref
 *
 */
public class RefUpdateOp extends AbstractOperation {

    private final RefName ref;

    private final Revision revision;

    /**
     * Deletes the ref
     *
     * @param repo repository
     * @param path ref path
     */
    public static void deleteRef(MibeLioRepository repo, RefName path) throws AppException {
        // A null commit takes the delete branch of updateRefWithLog, with detach set.
        updateRefTo(repo, path, null, true);
    }

    /**
     * Sets to pointed commit
     *
     * @param repo repository
     * @param path ref path
     */
    public static void updateRefTo(MibeLioRepository repo, RefName path, Revision commit, boolean detach) throws AppException {
        // No reflog identity or message is set on this path.
        updateRefWithLog(repo, path, commit, detach, null, null);
    }

    /**
     * Sets to pointed commit
     *
     * @param repo repository
     * @param path ref path
     */
    public static void updateRefWithLog(MibeLioRepository repo, RefName path, Revision commit,
        boolean detach, PersonIdent ident, String refLog) throws AppException {
        try {
            // With detach true, JGit updates a symbolic ref itself instead of the ref it points
            // to.
            RefUpdate refUpdate = repo.getRepository()
                .updateRef(path.toGitRef().getName(), detach);
            ObjectId revision = commit != null ? commit.getId() : null;

            if (ident != null) {
                refUpdate.setRefLogIdent(ident);
                // The second argument makes JGit append the update result to the reflog message.
                refUpdate.setRefLogMessage(refLog, true);

            }

            RefUpdate.Result result;
            if (revision == null) {
                refUpdate.setForceUpdate(true);
                result = refUpdate.delete();
            } else {
                refUpdate.setNewObjectId(revision);
                // A non-null commit is always written with forceUpdate, whatever the detach
                // argument.
                result = refUpdate.forceUpdate();
            }
            if (result == RefUpdate.Result.FAST_FORWARD || result == RefUpdate.Result.FORCED
                || result == RefUpdate.Result.NEW || result == RefUpdate.Result.NO_CHANGE) {
                // done
            } else {
                // This IOException is caught just below and wrapped, so callers only see
                // AppException.
                throw new IOException("Could not update '" + path + "' to " + commit);
            }
        } catch (IOException e) {
            throw AppException.wrap(e);
        }
    }

    public static void linkHead(MibeLioRepository repo, RefName branch) throws AppException {
        linkRef(repo, RefName.HEAD, branch);
    }

    public static void applyChange(MibeLioRepository repo, RefName ref, NodeContent content) throws AppException {
        if (content.isRevision()) {
            // Revision content is written without detaching and symbolic content becomes a link;
            // any other content throws UnsupportedOperationException.
            updateRefTo(repo, ref, content.getRevision(), false);
        } else if (content.isSymbolic()) {
            linkRef(repo, ref, content.getTarget());
        } else {
            throw new UnsupportedOperationException();
        }
    }

    public static void applyWithHandler(MibeLioRepository repo, RefName ref, NodeContent content, SyncListener l) throws AppException {
        // Resolving to the leaf first means that for a symbolic ref such as HEAD the branch it
        // points to is updated, not the symbolic ref itself.
        applyAndRecord(repo, resolveRef(repo, ref), content, l);
    }

    public RefUpdateOp(MibeLioRepository repo, RefName ref, Revision revision) {
        super(repo);
        this.ref = ref;
        this.revision = revision;
    }

    @Override
    public void doRun(Monitor monitor) throws AppException {
        // A null revision passes through to updateRefWithLog and deletes the ref; check only
        // requires ref to be non-null.
        updateRefTo(repo, ref, revision, false);
    }

    @Override
    protected void check() {
        AppLogger.check(ref != null);
    }

    private static void applyAndRecord(MibeLioRepository repo, RefName ref, NodeContent content, SyncListener l) throws AppException {
        // The listener is notified before the ref moves. It sees HEAD detached at the old commit,
        // then HEAD is restored to its earlier content, and only afterwards is the ref updated.
        applyIfChanged(repo, ref, content, l);
        applyChange(repo, ref, content);
    }

    private static RefName resolveRef(MibeLioRepository repo, RefName ref) throws AppException {
        // The leaf's full name is converted back into a RefName through RefPath.
        return RefPath.of(getRefLeaf(repo.getRepository(), ref).getName()).toRefName();
    }

    private static void applyIfChanged(MibeLioRepository repo, RefName ref, NodeContent content, SyncListener l) throws AppException {
        // Only the ref that HEAD currently resolves to gets this treatment; other refs are changed
        // directly by applyAndRecord.
        if (!isCheckedOut(repo, ref)) return;
        Revision old = repo.getObjectIdOrFail(RefName.HEAD);
        NodeContent rev = new NodeContent(old);
        // If the old HEAD commit and the new content have the same tree, the listener is not
        // called at all.
        if (sameTree(repo, rev, content)) return;
        l.onClose(repo);
        // HEAD's content is read before detachHead moves it, so it can be restored afterwards.
        NodeContent oldHead = repo.resolveOrFail(RefName.HEAD);
        detachHead(repo, old);
        notifyUpdate(repo, content, l);
        applyToHead(repo, oldHead);
    }

    private static boolean sameTree(MibeLioRepository repo, NodeContent rev, NodeContent nodeContent) {
        return RepoHelper.peelToTreeId(repo, rev).equals(RepoHelper.peelToTreeId(repo, nodeContent));
    }

    private static void detachHead(MibeLioRepository repo, Revision commit) throws AppException {
        updateRefTo(repo, RefName.HEAD, commit, true);
    }

    private static void applyToHead(MibeLioRepository repo, NodeContent oldHead) throws AppException {
        applyChange(repo, RefName.HEAD, oldHead);
    }

    private static void notifyUpdate(MibeLioRepository repo, NodeContent content, SyncListener sync) throws AppException {
        try {
            sync.onUpdate(repo, content, true);
        } catch (IOException e) {
            throw AppException.wrap(e);
        }
    }

    private static boolean isCheckedOut(MibeLioRepository repo, RefName refName) throws AppException {
        Repository repository = repo.getRepository();
        Ref ref = getRefLeaf(repository, refName);
        // When HEAD is symbolic, its leaf is the branch it points to, so a checked-out branch
        // matches by name.
        Ref head = getRefLeaf(repository, RefName.HEAD);
        // Ref objects have no value equality, so the leaves are compared by name.
        return head.getName().equals(ref.getName());
    }

    private static Ref getRefLeaf(Repository repository, RefName refName) throws AppException {
        try {
            String name = refName.toGitRef().getName();
            Ref ref = repository.getRef(name);
            // A ref that does not exist yet is its own leaf.
            return ref == null ? new ObjectIdRef.Unpeeled(Ref.Storage.NEW, name, null) : ref.getLeaf();
        } catch (IOException e) {
            throw AppException.wrap(e);
        }
    }

    private static void linkRef(MibeLioRepository repo, RefName ref, RefName branch) throws AppException {
        try {
            // This is an identity comparison, so only the very same RefName instance skips the
            // write.
            if (branch == ref) return;
            RefUpdate.Result result = repo.getRepository()
                .updateRef(ref.toGitRef().getName())
                .link(branch.toGitRef().getName());
            // The accepted results are the same as in updateRefWithLog; anything else is raised as
            // an IOException and wrapped below.
            if (result == RefUpdate.Result.FAST_FORWARD || result == RefUpdate.Result.FORCED
                || result == RefUpdate.Result.NEW || result == RefUpdate.Result.NO_CHANGE) {
                // done
            } else {
                throw new IOException("Could not update HEAD to " + branch);
            }
        } catch (IOException ex) {
            throw AppException.wrap(ex);
        }
    }
}
