/*
 * Moves the repository to a target Revision, set directly or resolved from an Ancestor ref,
 * optionally at an SVN revision. doRun hands the target to the SyncListener first. It then points
 * HEAD at it when useHead is set, and always the default branch. init clears useHead, and check
 * requires a listener.
 */
package app.commit;

import app.mibelio.core.BranchRef;
import app.mibelio.core.AppLogger;
import app.mibelio.core.CommitAccess;
import app.mibelio.core.CommitLookup;
import app.mibelio.core.MibeLioRepository;
import app.mibelio.core.NodeContent;
import app.mibelio.errors.AppException;
import lombok.SneakyThrows;

import java.io.IOException;

public class RevisionSwitcher extends AbstractOperation {

    private final SyncListener store;
    private boolean useHead;
    private Revision target;

    public RevisionSwitcher(MibeLioRepository repo, SyncListener store) {
        super(repo);
        this.store = store;
    }

    @Override
    protected void doRun(Monitor m) {
        final Revision target = this.target;
        applyTarget(target);
        if (this.useHead) {
            // HEAD is updated before the default branch, and both only after the listener has been
            // given the new content.
            new RefUpdateOp(this.repo, RefName.HEAD, target).run(Monitor.NONE);
        }
        new RefUpdateOp(this.repo, RefName.DEFAULT_BRANCH, target).run(Monitor.NONE);
    }

    @Override
    protected void check() {
        AppLogger.checkNotNull(this.store);
    }

    public void setUseHead(boolean useHead) {
        this.useHead = useHead;
    }

    public void setTarget(Revision target) {
        this.target = target;
    }

    public void resolveTarget(Ancestor ancestor) {
        this.target = this.repo.getObjectIdOrFail(ancestor.getRef());
    }

    @SneakyThrows
    public void resolveRevision(Ancestor ancestor, long revision) {
        final RefName pointer = ancestor.getRef();
        final CommitAccess branchHead = this.repo.forRef(pointer);
        branchHead.refresh();
        final long currentRevision = branchHead.getRevision();
        if (branchHead.getRemoteUrl() == null || branchHead.getTargetUrl() == null) {
            throw new AppException("Cannot find remote for " + branchHead.getRemoteName());
        }
        final BranchRef ref = this.repo.branchRef(this.repo.findEntryByLocator(branchHead.getRemoteLocator()).getBranch());
        // Caches the last recorded revision so getLastRevision is read at most once per call.
        long latestRevision = -1;
        if (revision == -1) {
            revision = ref.getLastRevision();
            latestRevision = revision;
        }
        if (branchHead.isFixed() || currentRevision < revision) {
            if (latestRevision == -1) {
                latestRevision = ref.getLastRevision();
            }
            if (latestRevision < revision) {
                throw new AppException("Cannot find revision " + revision + " in the branch " + pointer + " history");
            }
            this.target = Revision.wrapNonZero(branchHead.getObjectId());
            return;
        }
        final CommitLookup index = ref.getLookup(ancestor.getRef());
        // revision is still -1 here only if getLastRevision returned -1; the lookup then uses
        // Long.MAX_VALUE.
        final Revision objectId = revision != -1 ? index.findAt(revision) : index.findAt(Long.MAX_VALUE);
        if (objectId == null) {
            throw new AppException("Cannot find commit by revision " + revision);
        }
        this.target = objectId;
    }

    private void applyTarget(Revision objectId) {
        storeTarget(objectId);
    }

    @SneakyThrows
    private void storeTarget(Revision objectId) {
        try {
            // onClose runs before the new content is pushed, and an IOException from either call
            // is rethrown wrapped in AppException.
            this.store.onClose(this.repo);
            this.store.onUpdate(this.repo, new NodeContent(objectId), true);
        } catch (IOException e) {
            throw AppException.wrap(e);
        }
    }

    @Override
    protected void init() {
        setUseHead(false);
    }
}
