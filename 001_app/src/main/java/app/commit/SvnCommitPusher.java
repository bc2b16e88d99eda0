/*
 * Sends local Git commits to a Subversion branch one at a time, then brings local refs back in
 * line with what was committed. doRun calls pushCommits, which gathers the commits of refName into
 * a CommitPage, picks the remote and target branch, and may first create a branch with a copy
 * commit. It then calls sendNextCommit until the page has no extra commits. In interactive mode
 * each new revision is fetched back, commits made by others go into pendingCommits, and local
 * commits are rebased or the ref moved onto the fetched commit. targetBranch, sourceBranch and
 * createBranch change during a run, and init resets most options before check validates them.
 */
package app.commit;

import app.svn.commit.RecordObserver;
import app.mibelio.core.AppLogger;
import app.mibelio.core.BlobRecord;
import app.mibelio.core.BranchInfo;
import app.mibelio.core.BranchRef;
import app.mibelio.core.CommitAccess;
import app.mibelio.core.CommitHook;
import app.mibelio.core.CommitHookBuilder;
import app.mibelio.core.MibeLioRepository;
import app.mibelio.core.NodeContent;
import app.mibelio.core.RepoHelper;
import app.mibelio.core.notify.ChangeNotifier;
import app.mibelio.core.pending.PendingCommits;
import app.mibelio.core.CommitIterator;
import app.mibelio.core.merge.MergeStrategy;
import app.mibelio.errors.AbortException;
import app.mibelio.errors.AppException;
import app.mibelio.errors.PushException;
import app.mibelio.errors.RebaseConflictException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import lombok.SneakyThrows;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.revwalk.filter.RevFilter;

public class SvnCommitPusher extends AbstractOperation {

    /**
     * All local checkout and ref changes go through this listener (onOpen, onUpdate, onRefUpdate,
     * onMessage); check requires it to be non-null.
     */
    private final SyncListener syncListener;

    /**
     * Optional; when set, doRun reports the final page's oldest commit and base revision to it.
     */
    private UpdateHandler listener;

    /**
     * When true, pushCommits skips prepareRebase, so syncListener.onOpen is not called up front; a
     * bare repository skips it as well.
     */
    private boolean fetchDone;
    /**
     * Passed to CommitOperation as setRetryEnabled.
     */
    private boolean keepHistory;
    /**
     * Chooses between fetching each sent revision back and updating local commits (true, the init
     * default) and only recording revision metadata locally (false).
     */
    private boolean interactive;
    /**
     * Passed to CommitOperation as setAbortIfEmpty.
     */
    private boolean force;

    /**
     * The ref whose commits are pushed; check requires it, and init does not reset it.
     */
    private RefName refName;

    /**
     * Only used as the compatible-parent-searching flag of the fetch-back; init sets it to true.
     */
    private boolean dryRun;

    /**
     * Set when the push must first create sourceBranch as a copy of targetBranch; updateRemote may
     * set or clear it, and sendCommit clears it once the copy is made.
     */
    private boolean createBranch;

    /**
     * Forces the branch-creation commit even when source and target match. It also turns on
     * overwrite and ignoring the base revision in CommitOperation.
     */
    private boolean replaceExisting;

    /**
     * sourceBranch is the branch to create and targetBranch the branch commits go to. After the
     * first sendCommit with a source branch, targetBranch takes that value and sourceBranch
     * becomes null.
     */
    private Ancestor sourceBranch;
    private Ancestor targetBranch;

    /**
     * Chosen in prepareCommits, either from the commit's branch info or, for purely local history,
     * from startRef.
     */
    private BranchRef remote;

    /**
     * Passed to CommitHookBuilder, so it only matters when mergeAllowed is set.
     */
    private boolean strictMode;

    /**
     * Overrides the generated message of the branch-creation commit only; ordinary commits keep
     * their own messages.
     */
    private String commitMessage;

    /**
     * Names the SVN branch config used when the whole history is local; prepareCommits fails
     * without it in that case.
     */
    private TransportType startRef;

    /**
     * Picks applyCommits (a rebase through WorkingState) over storeTree for local updates; when
     * false, check requires limit to be zero or more.
     */
    private boolean singleCommit;
    /**
     * Turns on commit hooks and the foreign-commit check for merge commits; check only permits it
     * together with singleCommit.
     */
    private boolean mergeAllowed;
    /**
     * When false, sendIfNeeded returns at once, so no local rebase or ref move follows the sends.
     */
    private boolean sendEnabled;
    /**
     * When false, pushCommits resets the remote before sending.
     */
    private boolean historyFetched;

    /**
     * Copied into every CommitPage built here.
     */
    private int limit;

    /**
     * Handed to RefUpdateStep during applyCommits; init leaves it unchanged.
     */
    private Collection excludedCommits;
    private MergeStrategy mergeStrategy;

    /**
     * Optional collector of fetched-back commits made by someone else; when null, both that
     * collecting and the merge-commit check are off.
     */
    private PendingCommits pendingCommits;


    /**
     * Passed to CommitOperation as setDetectRenames.
     */
    private boolean forceUpdate;
    /**
     * Filter given to the fetch-back operation.
     */
    private ChangeNotifier editor;


    public SvnCommitPusher(MibeLioRepository repo, SyncListener syncListener) {
        super(repo);
        this.syncListener = syncListener;
    }

    @Override
    public void doRun(Monitor monitor) {
        CommitPage page = pushCommits(monitor);
        if(listener != null) {
            // targetBranch may by now name a branch created during this run, since sendCommit
            // swaps the new branch in.
            Revision id = Revision.wrapNonZero(page.oldest.getId());
            listener.onUpdate(remote.getInfo().getLocation(), refName,
                              id, 0, true, targetBranch, page.baseRevision, false, false);
        }
    }

    @Override
    protected void check() {
        AppLogger.check(refName);
        if(createBranch) {
            AppLogger.check(sourceBranch);
        }
        AppLogger.check(syncListener);
        // A non-negative limit is only demanded for multi-commit pushes, and merges need
        // single-commit mode; for example, mergeAllowed=true with singleCommit=false fails the
        // check.
        if(!singleCommit) {
            AppLogger.check(0 <= limit);
        }
        if(mergeAllowed) {
            AppLogger.check(singleCommit);
        }
    }

    @Override
    protected void init() {
        // Defaults for each run: force, dryRun, interactive, sendEnabled, strictMode and
        // forceUpdate are on, everything else is off or null; refName, singleCommit and
        // excludedCommits keep their setter values.
        setForce(true);
        setFetchDone(false);
        setSourceBranch(null);
        setKeepHistory(false);
        setListener(null);
        setCreateBranch(false);
        setReplaceExisting(false);
        setMergeAllowed(false);
        setStartRef(null);
        setHistoryFetched(false);
        setLimit(0);
        setMergeStrategy(MergeStrategy.DEFAULT);
        setDryRun(true);
        setEditor(ChangeNotifier.DEFAULT);
        setInteractive(true);
        setSendEnabled(true);
        setCommitMessage(null);
        setStrictMode(true);
        setPendingCommits(null);
        setForceUpdate(true);
    }

    public void setRefName(RefName refName) {
        this.refName = refName;
    }

    public void setForce(boolean force) {
        this.force = force;
    }

    public void setInteractive(boolean interactive) {
        this.interactive = interactive;
    }

    public boolean isInteractive() {
        return interactive;
    }

    public void setSourceBranch(Ancestor base) {
        sourceBranch = base;
    }

    public void setFetchDone(boolean fetchDone) {
        this.fetchDone = fetchDone;
    }

    public void setKeepHistory(boolean keepHistory) {
        this.keepHistory = keepHistory;
    }

    public void setListener(UpdateHandler listener) {
        this.listener = listener;
    }

    public void setCreateBranch(boolean createBranch) {
        this.createBranch = createBranch;
    }

    public void setReplaceExisting(boolean replaceExisting) {
        this.replaceExisting = replaceExisting;
    }

    public void setSingleCommit(boolean single) {
        singleCommit = single;
    }

    public void setMergeAllowed(boolean merge) {
        mergeAllowed = merge;
    }

    public void setStartRef(TransportType startRef) {
        this.startRef = startRef;
    }

    public void setHistoryFetched(boolean historyFetched) {
        this.historyFetched = historyFetched;
    }

    public void setExcludedCommits(Collection excludedCommits) {
        this.excludedCommits = excludedCommits;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public void setDryRun(boolean dryRun) {
        this.dryRun = dryRun;
    }

    public void setEditor(ChangeNotifier filter) {
        editor = filter;
    }

    public void setMergeStrategy(MergeStrategy strategy) {
        this.mergeStrategy = strategy;
    }

    public void setSendEnabled(boolean sendEnabled) {
        this.sendEnabled = sendEnabled;
    }

    public void setCommitMessage(String commitMessage) {
        this.commitMessage = commitMessage;
    }

    public void setStrictMode(boolean strictMode) {
        this.strictMode = strictMode;
    }

    public void setPendingCommits(PendingCommits pendingCommits) {
        this.pendingCommits = pendingCommits;
    }

    public void setForceUpdate(boolean forceUpdate) {
        this.forceUpdate = forceUpdate;
    }

    public PendingCommits getPendingCommits() {
        return pendingCommits;
    }

    @SneakyThrows
    private CommitPage pushCommits(Monitor monitor) {
        // The HEAD tree is captured before anything is sent, so finalizeRebase can re-apply it to
        // HEAD once sending ends.
        final NodeContent tree = repo.resolveOrFail(RefName.HEAD);

        if(!fetchDone && !repo.isBare()) {
            prepareRebase();
        }

        final CommitPage page = prepareCommits(refName);
        // This check comes after prepareCommits because remote is only assigned there.
        if(repo.matchesMapping(remote.getInfo().getLocation())) {
            throw new AppException("The repository is \"snapshot\", unable to push");
        }
        if(!historyFetched) {
            refreshRemote();
        }

        // AbortException is caught first and rethrown untouched, so an abort skips finalizeRebase;
        // any other AppException still lets HEAD be re-applied before it propagates.
        try {
            CommitPage sent = sendCommitChain(page, monitor);
            finalizeRebase(tree);
            return sent;
        } catch (AbortException e) {
            throw e;
        } catch(AppException e) {
            finalizeRebase(tree);
            throw e;
        }
    }

    private void finalizeRebase(NodeContent tree) throws AppException {
        // Only interactive runs re-apply the tree captured at the start, and only when that tree
        // is valid.
        if(isInteractive() && tree.isValid()) {
            commitChanges(tree);
        }
    }

    private CommitPage prepareCommits(RefName ref) {
        CommitAccess changes = repo.forRef(ref);
        List commits = new ArrayList();
        CommitIterator iterator = changes.commits();
        // Commits are read until the iterator is exhausted or yields null; a null ends the list
        // early.
        while(iterator.hasNext()) {
            RevCommit commit = iterator.next();
            if(commit == null) {
                break;
            }
            commits.add(commit);
        }

        RevCommit oldest;
        long revision;
        RevCommit newest;
        // Purely local history has no SVN ancestor, so the remote comes from startRef and the base
        // revision is the remote's last revision; oldest and newest stay null.
        if(changes.isLocalOnly()) {

            newest = null;
            oldest = null;

            AppLogger.check(startRef != null, "All history consists of local commits, don't know remoteId and " +
                    "branch where to send commits.");
            resolveRemote();
            revision = remote.getLastRevision();

        } else {

            newest = changes.getHead();

            // remote and targetBranch must still be unset here; the checks fail if an earlier call
            // already assigned them.
            AppLogger.check(remote == null);
            AppLogger.check(targetBranch == null);

            boolean hasLocal = commits.size() != 0;
            updateRemote(changes, hasLocal);
            revision = changes.getRevision();

            oldest = newest;

        }

        // nextRevision -1 means no revision has been sent yet; the page starts with a fresh
        // ExtendedCommitFilter as its traversal state.
        return new CommitPage(commits, limit, oldest, newest, revision, false, -1, newTraversalState());

    }

    private void refreshRemote() throws AppException {
        remote.reset();
    }

    private void commitChanges(NodeContent tree) throws AppException {
        try {
            // The listener sees the tree update before HEAD itself is moved to it; an IOException
            // is wrapped in AppException.
            syncListener.onUpdate(repo, tree, true);
            RefUpdateOp.applyChange(repo, RefName.HEAD, tree);
        } catch (IOException e) {
            throw AppException.wrap(e);
        }
    }

    private void prepareRebase() {
        syncListener.onOpen(repo);
    }

    private void resolveRemote() {
        BranchInfo info = repo.getSvnConfig().getBranch(startRef);
        this.remote = repo.branchRef(info);
        // targetBranch is cleared because local-only history has no ancestor branch to commit
        // onto.
        targetBranch = null;
    }

    private void updateRemote(CommitAccess changes, boolean hasLocal) {
        BranchInfo info = changes.getBranchInfo();
        this.remote = repo.branchRef(info);
        targetBranch = AppLogger.requireNonNull(changes.getAncestor());

        // Example: source branches/x, target trunk and no local commits gives createBranch true. A
        // source equal to the target without replaceExisting drops the source and cancels branch
        // creation. A differing source with local commits keeps the caller's createBranch.
        if(sourceBranch != null && !targetBranch.equals(sourceBranch) &&
                // and there are no local commits
                !hasLocal) {
            createBranch = true;
        } else if(targetBranch.equals(sourceBranch) && !replaceExisting) {
            sourceBranch = null;
            createBranch = false;
        }
    }

    protected CommitPage sendCommitChain(CommitPage page, Monitor monitor) throws PushException {
        // Branch creation comes first, so its copy commit exists and sendCommit has switched
        // targetBranch to the new branch before any content commit.
        if(needsBranchCommit()) {
            page = createBranchCommit(page, monitor);
        }
        // Each pass sends one commit and returns a page with one fewer remaining entry.
        while(page.hasExtra()) {
            page = sendNextCommit(page, monitor);
        }
        // After the loop, interactive runs bring local state to the last page's oldest commit and
        // rebuild the commit list from refName as it now stands.
        if(isInteractive()) {
            final Revision fromId = Revision.wrapNonZero(page.oldest);
            sendIfNeeded(page.newest, page.commits, page.state, fromId, false);
            List commits = collectRevisions(repo, refName);
            page = new CommitPage(commits, limit, page.oldest, page.newest, page.baseRevision, false, page.nextRevision, page.state);
        }
        return page;
    }

    private CommitPage sendNextCommit(CommitPage page, Monitor monitor) throws PushException {
        monitor.check();
        RevCommit commit = page.lastCommit();
        CommitPage result = sendSingleCommit(page, commit, messageOf(commit), monitor);
        if(isInteractive()) {
            return finishSend(result, true);
        } else {
            // Without fetch-back, a created revision is recorded locally: a BlobRecord (branch
            // URL, revision, committer time) for the commit, the commit-to-revision entry in the
            // target branch lookup, and the fetched revision.
            if(result.nextRevision != -1) {
                Revision id = Revision.wrap(commit);
                String path = targetBranch.getPath();
                SvnUrl branchUrl = remote.getLocation().appendPath(path, false);

                BlobRecord metaData =
                        new BlobRecord(
                                branchUrl, result.nextRevision, commit.getCommitterIdent().getWhen());
                repo.getObjectCreator().record(id, metaData);
                remote.getLookup(
                        targetBranch.getRef()).put(
                        id, result.nextRevision);

                remote.setFetchedRevision(result.nextRevision);
            }
            // The sent commit becomes both oldest and newest, and the base revision advances to
            // the new one unless nextRevision is -1; for example, base 10 and new revision 11
            // gives base 11 for the next commit.
            return new CommitPage(result.commits, result.limit, commit,
                    commit, result.nextRevision == -1 ? result.baseRevision : result.nextRevision, false, result.nextRevision, result.state);

        }
    }

    private CommitPage sendSingleCommit(CommitPage page, RevCommit commit, String message, Monitor monitor) throws PushException {
        // oldId is the tree of the page's newest commit, or null when there is none, as with
        // purely local history; both tree ids go to CommitOperation.
        Revision oldId = treeOf(page.newest);
        Revision newId = treeOf(commit);
        if(mergeAllowed) {
            if(isMergeCommit(commit)) {
            // check if we are not sending a merge commit with side commits done by other people
                checkMergeCommit(commit);
            }
        }
        CommitHook filter = buildCommitHook(commit);
        long revision;
        try {
             revision = sendCommit(oldId, newId, monitor, message,
                    page.baseRevision, filter);
        } catch(PushException e) {
            // On failure in interactive mode, local state is still moved to the page's oldest
            // commit (when a newest commit exists) before the exception propagates.
            if(isInteractive()) {
                final Revision oldestId = Revision.wrapNonZero(page.oldest);
                if(page.newest != null) {
                    sendIfNeeded(page.newest, page.commits, page.state, oldestId, false);
                }
                collectRevisions(repo, refName);
            }
            throw e;
        }
        // The result drops the last entry of the remaining list, makes the sent commit the newest,
        // and marks the page complete when a commit hook was used.
        return new CommitPage(
                page.commits.subList(0, page.commits.size() - 1), limit, page.oldest, commit, page.baseRevision,
                filter != null, revision, page.state);
    }

    @SneakyThrows
    private void checkMergeCommit(RevCommit commit) {
        PendingCommits list = getPendingCommits();
        // Without a pending-commit collector there is nothing to compare against, so the merge
        // passes.
        if(list == null) {
            return;
        }
        List pending = list.getCommits();
        if(pending.size() > 0) {
            if(hasForeignCommits(commit, pending)) {
                throw new AppException("Unable to send merge commit " + commit.getName() +
                        " to the SVN repository." +
                                " While sending we've fetched commits that were done by someone else: " + list +
                        ". Please review fetched changes and retry.");
            }
        }
    }

    @SneakyThrows
    private boolean hasForeignCommits(RevCommit commit, List pending) {
        // Walks every commit reachable from the merge commit, itself included, and stops at the
        // first one found in pending; the walker is disposed on every path.
        RevWalk walker = new RevWalk(repo.getRepository());
        try {
            walker.reset();
            walker.markStart(walker.lookupCommit(commit.getId()));
            walker.setRevFilter(RevFilter.ALL);
            Iterator commits = walker.iterator();
            while(commits.hasNext()) {
                RevCommit revCommit = (RevCommit) commits.next();
                if(pending.contains(revCommit)) {
                    return true;
                }
            }
            return false;
        } catch (IOException e) {
            throw AppException.wrap(e);
        } finally {
            walker.dispose();
        }
    }

    private Revision treeOf(RevCommit point) {
        return point != null? Revision.wrapNonZero(point.getTree()): null;
    }

    private String messageOf(RevCommit commit) {
        return RepoHelper.normalizeMessage(RepoHelper.normalizedMessageOf(commit));
    }

    private boolean needsBranchCommit() {
        return createBranch && branchDiffers();
    }

    private CommitHook buildCommitHook(RevCommit commit) {
        // A hook is only built for merge-capable pushes; a null hook also leaves the page's
        // complete flag false.
        if(!mergeAllowed) {
            return null;
        }
        CommitHookBuilder builder = new CommitHookBuilder(repo, remote,
                targetBranch, Revision.wrapNonZero(commit));
        builder.setStrict(strictMode);
        return builder.build();
    }

    private boolean branchDiffers() {
        // Needs a non-null sourceBranch; check demands one when createBranch is set at the start,
        // and updateRemote only sets createBranch alongside a source branch.
        return !sourceBranch.equals(targetBranch) || replaceExisting;
    }

    private CommitPage createBranchCommit(CommitPage page, Monitor monitor) {
        monitor.check();
        // The message is resolved before sendCommit, while targetBranch still names the branch
        // being copied from.
        String message = resolveMessage(page.baseRevision);
        // Both tree ids are zero, so this commit is made only for the branch copy that copyMode
        // asks for.
        long revision = sendCommit(Revision.zero(), Revision.zero(),
                monitor, message, page.baseRevision, null);
        AppLogger.check(revision != -1, "Unable to create a the branch in separate commit");
        page = new CommitPage(page.commits, limit,
                page.oldest, page.oldest, page.baseRevision, false, revision, page.state);
        // addToPending false: the revision is fetched back, but the local branch is neither moved
        // nor rebased onto it.
        if(isInteractive()) {
            page = finishSend(page, false);
        } else {
            remote.setFetchedRevision(page.nextRevision);
            // targetBranch now names the new branch, since sendCommit swapped it in; its local
            // commit, if any, is mapped to the new revision.
            RefName name = targetBranch.getRef();
            Revision obj = repo.getObjectId(name);
            if(obj != null) {
                remote.getLookup(name).put(obj, revision);
            }
        }
        return page;
    }

    private String resolveMessage(long revision) {
        if(commitMessage != null) {
            return commitMessage;
        } else {
            return defaultMessage(revision);
        }
    }

    /**
     * Example: source path branches/x, target trunk and revision 42 give "Created branch
     * /branches/x from /trunk:42"; with replaceExisting the text starts "Created or replaced", and
     * revision -1 drops the ":42" part.
     */
    private String defaultMessage(long revision) {
        StringBuilder builder = new StringBuilder();
        if(replaceExisting) {
            builder.append("Created or replaced");
        } else {
            builder.append("Created");
        }
        builder.append(" branch /").append(sourceBranch.getPath());
        if(targetBranch != null) {
            builder.append(" from /").append(targetBranch.getPath());

            if(revision != -1) {
                builder.append(':').append(revision);
            }
        }
        return builder.toString();
    }

    private CommitPage finishSend(CommitPage page, boolean addToPending) {
        // The sent revision is fetched back first; commits from others are only collected when a
        // pendingCommits collector is set.
        CommitPage fetched = loadRemoteCommit(page);
        if (hasPendingCommits()) {
            notifyNewCommits(page, fetched);
        }
        return finishSend(page, fetched, addToPending);
    }

    private boolean hasPendingCommits() {
        return getPendingCommits() != null;
    }

    private void notifyNewCommits(CommitPage before, CommitPage after) {
        RevCommit oldest = before.oldest;
        RevCommit newest = after.oldest;
        long revision = after.nextRevision;

        // Nothing is recorded when nothing was fetched, or when the fetched commit is the page's
        // own oldest commit.
        if (newest == null) {
            return;
        }
        if (oldest != null && oldest.getId().equals(newest.getId())) {
            return;
        }
        notifyCommitRange(oldest, newest, revision);
    }

    private void notifyCommitRange(RevCommit oldest, RevCommit newest, long revision) {
        RevWalk walker = new RevWalk(repo.getRepository());
        try {
            // Walks back from the fetched commit until it reaches the previous oldest commit or
            // history ends; only commits with a stored BlobRecord are candidates.
            CommitIterator commits = new CommitIterator(walker, newest);
            while(commits.hasNext()) {
                RevCommit commit = commits.next();
                if (commit == null) {
                    break;
                }
                if (oldest != null && oldest.getId().equals(commit.getId())) {
                    break;
                }
                BlobRecord record = repo.getObjectCreator().find(Revision.wrap(commit));
                // commits made at another revision came from someone else
                if (record != null && record.getRevision() != revision) {
                    addPendingCommit(commit);
                }
            }
        } finally {
            walker.dispose();
        }
    }

    private void addPendingCommit(RevCommit commit) {
        PendingCommits pendingCommits = getPendingCommits();
        if (pendingCommits != null) {
            pendingCommits.add(commit);
        }
    }

    private CommitPage finishSend(CommitPage before, CommitPage after, boolean addToPending) {
        // Local state is moved only for content sends (addToPending) whose result needsCommit; the
        // page then restarts from the fetched commit, with the list re-read from refName and a
        // fresh traversal state.
        if(needsCommit(before, after) && addToPending) {
            Revision commitId = Revision.wrap(after.oldest.getId());
            sendIfNeeded(after.newest, after.commits, after.state, commitId, !after.hasNextRevision());

            List commits = collectRevisions(repo, refName);
            return new CommitPage(commits, limit, after.oldest, after.oldest, after.baseRevision, false, after.nextRevision, newTraversalState());
        } else {
            // Otherwise the fetched page is kept as it is, with its remaining commits and
            // traversal state.
            List commits = after.commits;
            return new CommitPage(commits, limit, after.oldest, after.newest, after.baseRevision, false, after.nextRevision, after.state);
        }
    }

    private TraversalState newTraversalState() {
        return new ExtendedCommitFilter(repo);
    }

    private boolean needsCommit(CommitPage before, CommitPage after) {
        RevCommit newest = before.newest;
        RevCommit[] parents = parentsOf(newest);
        // commonParent is the page's oldest commit or, without one, the sole parent of its newest
        // commit.
        ObjectId commonParent = pickParent(parents, before.oldest);
        // A hook-marked page, or one without a new revision, always needs the local update.
        if(after.complete) {
            return true;
        }
        if(!after.hasNextRevision()) {
            return true;
        }
        RevCommit[] afterParents = parentsOf(after.oldest);
        // Returns false when both sides are root commits, or when the fetched commit sits directly
        // on commonParent with the sent commit's tree and no merge commit waits; for example,
        // oldest A and fetched B with parent A and an equal tree, with nothing left to send, gives
        // false.
        if(parents.length == 0 && afterParents.length == 0) {
            return false;
        }
        if(parents.length == 1 && afterParents.length == 1) {
            if(afterParents[0].equals(commonParent)) {
                if(after.newest.getTree().equals(after.oldest.getTree())) {
                    if(!after.hasExtra() || !isMergeCommit(after.lastCommit())) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    private ObjectId pickParent(RevCommit[] parents, RevCommit oldest) {
        // For example, with no oldest commit and a single parent P, P is returned; two or more
        // parents without an oldest commit give null.
        if(oldest != null) {
            return oldest;
        } else if(parents.length == 1) {
            return parents[0];
        }
        return null;
    }

    @SneakyThrows
    private void storeTree(RevCommit base, Revision id) {
        // rebaseOn is null when there is no base commit.
        Revision rebaseOn = base == null ? null : Revision.wrapNonZero(base);
        try {
            syncListener.onOpen(repo);
            // For a named ref, the listener first receives that ref's content before HEAD is
            // examined.
            if(!refName.equals(RefName.HEAD)) {
                syncListener.onUpdate(repo, new NodeContent(repo.getObjectIdOrFail(refName)), true);
            }
            Revision oldId = repo.getObjectIdOrFail(RefName.HEAD);
            // If HEAD already equals the target, the method returns here and the named ref is not
            // moved either.
            if(oldId.equals(id)) {
                return;
            }
            syncListener.onRefUpdate(repo, null, rebaseOn, id);
        } catch (RebaseConflictException e) {
            abortRebase();
            throw e;
        } catch (IOException e) {
            throw AppException.wrap(e);
        }
        if(!refName.equals(RefName.HEAD)) {
            // should also move the named branch
            RefUpdateOp.updateRefTo(repo, refName, repo.getObjectIdOrFail(RefName.HEAD), false);
        }
    }

    private void abortRebase() {
        // A failure while aborting is only logged, so the conflict exception that led here is the
        // one that propagates.
        try {
            syncListener.onMessage(repo, "Aborting the rebase of local commits");
        } catch (AppException e) {
            AppLogger.get().error("Unable to abort rebase", e);
        }
    }

    private void sendIfNeeded(RevCommit commit, List commits, WorkingState state, Revision target, boolean changesCommitted) {
        if(target == null || !sendEnabled) {
            return;
        }
        // Single-commit mode rebases local commits through WorkingState; otherwise the listener
        // moves HEAD, and the named ref with it, to target.
        if(singleCommit) {
            applyCommits(target, commits, state);
        } else {
            storeTree(commit, target);
        }
    }

    @SneakyThrows
    private void applyCommits(Revision target, List commits, WorkingState state) {
        // The last list entry decides where the rebase starts: a root commit is itself given
        // target as its new parent, while otherwise its first parent is marked as rewritten to
        // target.
        if(commits.size() != 0) {
            RevCommit commit = (RevCommit) commits.get(commits.size() - 1);
            if (commit.getParentCount() == 0) {
                Revision parent = Revision.wrap(commit);
                state.setNewParent(parent, target);
                state.markVisited(parent);
            } else {
                Revision parent = Revision.wrapNonZero(parentsOf(commit)[0]);
                state.setRewritten(parent, target);
                state.markVisited(parent);
            }
        }
        // Each local ref not already rewritten is queued for the rebase; rewritten ones are only
        // marked visited.
        for(Iterator iterator = repo.listRefNames().iterator(); iterator.hasNext();) {
            RefName ref = (RefName) iterator.next();
            Revision id = repo.getObjectIdOrFail(ref);
            if(state.getRewritten(id) == null) {
                state.pushPending(id);
            } else {
                state.markVisited(id);
            }
        }
        RebaseCommand runner = new RebaseCommand(repo, state, syncListener);
        runner.setKeepState(true);
        runner.setMode(new RefUpdateStep(
                repo, syncListener, excludedCommits));
        runner.run(Monitor.NONE);
        // A locked rewrite state after the run means conflicts stopped the rebase.
        if (runner.getRewriteState().isLocked()) {
            throw new AppException("The received commits conflict with local commits, resolve conflicts manually or abort");
        }

        // With no commits to rebase, refName is set directly to target through the listener.
        if (commits.size() == 0) {
            // the refs have not been updated
            RefUpdateOp.applyWithHandler(repo, refName,
                    new NodeContent(target), syncListener);
        }
    }

    private CommitPage loadRemoteCommit(CommitPage page) {
        fetchBack(page.newest, page.nextRevision);
        return updateLocal(page);
    }

    private CommitPage updateLocal(CommitPage page) {
        // Reads the local ref of targetBranch after the fetch-back; a commit there without a
        // BlobRecord is treated as an internal error.
        RefName branchName = targetBranch.getRef();
        Revision newId = repo.getObjectIdOrFail(branchName);
        BlobRecord metaData = repo.getObjectCreator().find(newId);
        if(metaData == null) {
            AppLogger.get().error("The commit being fetched is without metadata: BUG", null);
            throw new IllegalStateException();
        }
        long revision = metaData.getRevision();
        RevCommit oldest = repo.getCommit(newId);
        Revision newest = Revision.wrap(page.newest);
        Revision oldId = Revision.wrapNonZero(page.oldest);
        // When the sent commit differs from both the page's oldest commit and the fetched one,
        // single-commit mode records it as rewritten to the fetched commit.
        if(newest.equals(oldId) || newest.equals(newId)) {
        // same commit, nothing to do
        } else {
            if(singleCommit) {
                page.state.setRewritten(newest, newId);
                page.state.markVisited(newest);
            }
        }

        // The fetched commit becomes the oldest, and its stored revision becomes the new base
        // revision.
        return new CommitPage(page.commits, limit, oldest, page.newest, revision, page.complete, page.nextRevision, page.state);
    }

    /**
     * With a known revision, the fetch goes up to it. For a merge commit, the non-first parents go
     * to setSubstituteMergeParents. Compatible parent searching follows dryRun.
     */
    private void fetchBack(RevCommit head, long revision) {
        UpdateToRevisionOperation fetcher = new UpdateToRevisionOperation(repo, remote.getInfo().getLocation(), syncListener);
        fetcher.setTargetRevision(-1);
        if(revision != -1) {
            fetcher.setSubstituteRevision(revision);
            if(mergeAllowed && isMergeCommit(head)) {
                Collection parents = extraParents(head);
                fetcher.setSubstituteMergeParents(parents);
            }
            fetcher.setGlueFeature(false);
        }

        if(revision != -1) {
            // Added under the same known-revision condition as the block above, so the fetch
            // reuses the sent commit for that revision.
            fetcher.setRecordObserver(new SentCommit(targetBranch, revision, Revision.wrap(head)));
        }
        fetcher.setSkipUuidCheck(true);
        fetcher.setMibeLioCompatibleParentSearching(dryRun);
        fetcher.setFilter(editor);
        fetcher.setLocalBranchToCheckout(null);
        fetcher.setProgressListener(new SilentProgress());
        fetcher.run(Monitor.NONE);
    }

    private boolean isMergeCommit(RevCommit head) {
        return head.getParentCount() > 1;
    }

    private Collection extraParents(RevCommit head) {
        // Example: a merge with parents P0, P1 and P2 gives [P1, P2]; the first parent is never
        // included.
        Collection parents = new ArrayList(head.getParentCount()-1);
        RevCommit[] revCommits = parentsOf(head);
        for (int i = 1; i < revCommits.length; i++) {
            final Revision id = Revision.wrapNonZero(revCommits[i]);
            parents.add(id);
        }
        return parents;
    }

    private RevCommit[] parentsOf(RevCommit head) {
        RevCommit[] parents = head.getParents();
        // A commit whose parents are not set yields an empty array, so callers can check length.
        return parents == null? new RevCommit[0]: parents;
    }

    private long sendCommit(Revision oldId, Revision newId, Monitor monitor,
                            String message, long revision, CommitHook filter) {

        // Field names differ from the option names: force drives setAbortIfEmpty, keepHistory
        // setRetryEnabled, createBranch setCopyMode, and replaceExisting both setAllowOverwrite
        // and setIgnoreBaseRevision.
        CommitOperation executor = new CommitOperation(repo, remote, oldId, newId, targetBranch,
                revision);
        executor.setCopySource(sourceBranch);
        executor.setCommitMessage(message);
        executor.setAbortIfEmpty(force);
        executor.setRetryEnabled(keepHistory);
        executor.setCopyMode(createBranch);
        executor.setAllowOverwrite(replaceExisting);

        executor.setIgnoreBaseRevision(replaceExisting);
        executor.setCommitHook(filter);
        executor.setMergeStrategy(mergeStrategy);
        executor.setDetectRenames(forceUpdate);


        // An explicit base revision is given when replacing or branching.
        if(replaceExisting || sourceBranch != null) {
            executor.setExplicitRevision(revision);
        }
        executor.setRepositoryUrl(remote.getLocation());
        executor.run(monitor);
        // After a branch copy, the new branch becomes the target for all later commits, and
        // createBranch is cleared so needsBranchCommit no longer fires.
        if(sourceBranch != null) {
            targetBranch = sourceBranch;
            sourceBranch = null;
            createBranch = false;
        }
        return executor.getNewRevision();
    }

    private List collectRevisions(MibeLioRepository repo, RefName refName) {
        Revision oldId = repo.getObjectIdOrFail(refName);
        CommitAccess changes = repo.forCommit(oldId);
        List commits = new ArrayList();
        CommitIterator iterator = changes.commits();
        // Unlike prepareCommits, every element is added, with no stop at a null one.
        while(iterator.hasNext()) {
            commits.add(iterator.next());
        }
        return commits;
    }


    /**
     * The fetch-back of a sent commit takes the commit itself for its revision on the target
     * branch, so the branch keeps the commit that was sent.
     */
    private static final class SentCommit implements RecordObserver {
        private final Ancestor branch;
        private final long revision;
        private final Revision commit;

        SentCommit(Ancestor branch, long revision, Revision commit) {
            this.branch = branch;
            this.revision = revision;
            this.commit = commit;
        }

        public Revision lookup(Ancestor node, long nodeRevision) {
            // Matches on branch ref and revision only; any other node gets null.
            return node.getRef().equals(branch.getRef()) && nodeRevision == revision ? commit : null;
        }

        /**
         * Nothing is kept from remember calls.
         */
        public void remember(Revision fetched, Ancestor node, long nodeRevision) {
        }
    }
}
