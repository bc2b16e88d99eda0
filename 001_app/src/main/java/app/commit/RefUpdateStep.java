/*
 * Moves repository refs to rewritten commits once a rewrite has finished. onStart widens the
 * optional set of allowed refs with the targets of symbolic refs whose chain touches an allowed
 * ref. onFinish takes each allowed ref, or every ref except HEAD when no set was given, and points
 * it at the rewritten commit that WorkingState reports for its current commit. Annotated tags are
 * replaced by new tag objects pointing at the rewritten commit; refs with no rewritten commit stay
 * unchanged.
 */
package app.commit;

import app.mibelio.core.NodeContent;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;

import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.TagBuilder;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevObject;
import org.eclipse.jgit.revwalk.RevTag;
import org.eclipse.jgit.revwalk.RevWalk;

import app.mibelio.core.AppLogger;
import app.mibelio.core.MibeLioRepository;
import app.mibelio.core.RepoHelper;
import app.mibelio.errors.AppException;

public class RefUpdateStep implements ReportListener {
    private static final Collection excludedTypes = Arrays.asList(RefName.HEAD);

    private final MibeLioRepository repository;
    private final SyncListener listener;
    private final Map refCache;
    private Collection allowedRefs;

    public RefUpdateStep(MibeLioRepository repository, SyncListener listener, Collection refs) {
        this.repository = repository;
        this.listener = listener;
        // Null means no restriction; a copy is taken so onStart can add to it without changing the
        // caller's collection.
        this.allowedRefs = refs == null ? null : new HashSet(refs);
        this.refCache = new HashMap();
    }

    public void onStart(WorkingState state) {
        // Also allow every ref on a resolution chain that contains an allowed ref.
        if (allowedRefs == null)
            return;

        Set set = new HashSet();
        Iterator i = repository.listRefNames().iterator();
        while (i.hasNext()) {
            RefName name = (RefName) i.next();
            NodeContent content = repository.resolveOrFail(name);
            boolean contains = allowedRefs.contains(name);
            Collection collection = new HashSet();

            while (content.isSymbolic()) {
                RefName target = content.getTarget();
                collection.add(target);
                if (!contains && allowedRefs.contains(target)) {
                    contains = true;
                }
                content = repository.resolveOrFail(target);
            }

            // Only the chain's targets are added, not the starting name. If HEAD points to
            // refs/heads/main and HEAD is allowed, main is added. If only main is allowed, HEAD
            // stays out.
            if (contains) {
                set.addAll(collection);
            }
        }

        // Additions are applied after the loop, so a ref added here does not count when later
        // names in the same pass are checked.
        allowedRefs.addAll(set);
    }

    public void onFinish(WorkingState state) {
        Iterator iterator = filterRefs(repository).iterator();
        while (iterator.hasNext()) {
            RefName ref = (RefName) iterator.next();
            updateRef(state, ref);
        }
    }

    public void onError(WorkingState state) {
    }

    private void updateRef(WorkingState state, RefName ref) {
        NodeContent content = (NodeContent) refCache.get(ref);
        if (content == null)
            content = repository.resolveOrFail(ref);

        // Symbolic refs are skipped; only refs that hold a revision are moved.
        if (!content.isRevision())
            return;

        RevObject object = loadObject(content.getRevision());
        // toRevision yields the commit id, or for a tag the object it points at, and that id is
        // looked up in the rewrite state; a null result leaves the ref as it is.
        Revision revision = resolveTarget(object, state.getRewritten(toRevision(object)));
        if (revision != null)
            RefUpdateOp.applyWithHandler(repository, ref, new NodeContent(revision), listener);
    }

    private Revision resolveTarget(RevObject object, Revision revision) {
        if (revision == null)
            return null;
        if (object instanceof RevCommit)
            return revision;
        if (object instanceof RevTag) {
            // The new tag keeps the old tag's fields from RepoHelper.toTagBuilder but targets the
            // rewritten commit, and the id of the written tag becomes the ref's new value.
            TagBuilder builder = RepoHelper.toTagBuilder((RevTag) object);
            builder.setObjectId(revision.getId(), Constants.OBJ_COMMIT);
            return repository.writeTag(builder);
        }
        AppLogger.check(false, "Expected that " + Revision.wrapNonZero(object) + " is a commit or tag");
        return null;
    }


    @SneakyThrows
    private Revision toRevision(RevObject object) {
        if (object instanceof RevCommit)
            return Revision.wrap(object);
        if (object instanceof RevTag)
            return Revision.wrap(((RevTag) object).getObject());
        throw new AppException(object.getId().getName() + " is not a commit or a tag");
    }

    @SneakyThrows
    private RevObject loadObject(Revision revision) {
        Repository repo = repository.getRepository();
        RevWalk walk = new RevWalk(repo);

        try {
            RevObject object = walk.parseAny(revision.getId());
            // parseBody fills the commit or tag contents that toRevision and toTagBuilder read;
            // the walk is disposed whether parsing succeeds or fails.
            walk.parseBody(object);
            return object;
        } catch (IOException e) {
            throw AppException.wrap(e);
        } finally {
            walk.dispose();
        }
    }

    private Collection filterRefs(MibeLioRepository repository) {
        Collection collection = new HashSet(repository.listRefNames());
        collection.removeAll(excludedTypes);
        // When an allowed set exists it is returned as is, so HEAD is dropped only from the full
        // list.
        return allowedRefs != null ? allowedRefs : collection;
    }
}
