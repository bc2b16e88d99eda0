/*
 * Rewrites commits so that recorded replacements of parents carry over to the commits built on
 * them. It is driven by a WorkingState holding pending nodes, visited nodes, a context and a map
 * from original to rewritten ids. doRun either finishes a locked state from the index through
 * rewriteSingle or starts from HEAD. It then lets rewriteAll process pending commits once all
 * their parents are visited, moves HEAD to the context and restores the reflog. While skipHistory
 * is off, touched commits are appended to the HEAD reflog, which is backed up to
 * reflog.HEAD.backup first and synced back afterwards.
 */
package app.commit;

import app.mibelio.errors.AppException;
import app.mibelio.errors.SvnRemoteException;
import app.mibelio.core.AppLogger;
import app.mibelio.core.MibeLioRepository;
import app.mibelio.core.MergeSupport;
import app.mibelio.core.NodeContent;
import app.mibelio.core.RepoHelper;
import app.mibelio.core.ReflogEntry;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import lombok.SneakyThrows;

import org.eclipse.jgit.dircache.DirCache;
import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;

public class RebaseCommand extends AbstractOperation {
	private final WorkingState sourceState;
	private final SyncListener listener;
	private boolean skipHistory;
	private boolean keepState;
	private boolean simpleMode;
	private boolean reflogBackup;
	private ReportListener commitMode;

	public RebaseCommand(MibeLioRepository repository, boolean simpleMode, SyncListener listener) {
		super(repository);
		this.listener = listener;
		// With simpleMode, doRun only rolls back: it restores the reflog, reports the error,
		// clears the pending commits and resets HEAD to the saved context.
		this.sourceState = new ExtendedCommitFilter(repository);
		this.simpleMode = simpleMode;
		// Starts as whether a backup file is already on disk, so a simpleMode rollback can restore
		// one without a fresh export.
		this.reflogBackup = new File(repository.getLocation().getDirectory(), "reflog.HEAD.backup").exists();
		this.commitMode = ReportListener.DEFAULT;
	}

	public RebaseCommand(MibeLioRepository repository, Revision from, Revision to, SyncListener listener) {
		this(repository, from, to, false, listener);
	}

	public RebaseCommand(MibeLioRepository repository, Revision from, Revision to, boolean reparent, SyncListener listener) {
		super(repository);
		this.listener = listener;
		// With reparent, from's commit is copied with to as its only parent, and to becomes that
		// copy.
		if (reparent) {
			CommitBuilder builder = RepoHelper.toCommitBuilder(repository.getCommit(from));
			builder.setParentId(to.getId());
			to = repository.writeCommit(builder);
		}

		// Equal ends give a state with no range. Otherwise the state gets from, to and the ids of
		// every listed ref.
		if (to.equals(from)) {
			this.sourceState = new ExtendedCommitFilter(repository);
		} else {
			Collection refs = repository.listRefNames();
			ArrayList ids = new ArrayList(refs.size());

			RefName ref;
			// Each ref is read in the loop body and its id added in the update clause, so ids
			// follows the iteration order of refs. A ref that cannot be resolved fails here.
			for(Iterator iterator = refs.iterator(); iterator.hasNext(); ids.add(repository.getObjectIdOrFail(ref))) {
				ref = (RefName)iterator.next();
			}

			this.sourceState = new ExtendedCommitFilter(repository, from, to, ids);
			this.commitMode = ReportListener.DEFAULT;
		}

	}

	public RebaseCommand(MibeLioRepository repository, WorkingState sourceState, SyncListener listener) {
		super(repository);
		this.listener = listener;
		this.sourceState = sourceState;
		this.commitMode = ReportListener.DEFAULT;
	}

	protected void check() {
	}

	protected void doRun(Monitor monitor) {
		if (this.simpleMode) {
			this.rollback();
		} else {
			// Called only to fail early when HEAD does not resolve; the id itself is discarded.
			this.repo.getObjectIdOrFail(RefName.HEAD);

			try {
				// A locked state is one whose last rewrite did not reach recordRewrite.
				// rewriteSingle completes that commit from the current index before the walk
				// continues.
				if (this.sourceState.isLocked()) {
					this.rewriteSingle();
				} else {
					NodeContent head = this.repo.resolveOrFail(RefName.HEAD);
					// The resolved HEAD becomes the context that finishBranch later moves HEAD
					// back to.
					this.sourceState.setContext(head);
					if (!this.skipHistory) {
						this.listener.onClose(this.repo);
					}

					this.backupReflog();
					this.preventGcForAll();
					// A symbolic HEAD without an id has nothing to keep reachable.
					if (head.hasId()) {
						this.preventGc(head.getId());
					}
				}

				this.commitMode.onStart(this.sourceState);
				this.rewriteAll();
				this.finishBranch();
				this.commitMode.onFinish(this.sourceState);
				this.restoreReflog();
				this.sourceState.clearPending();
			} finally {
				// Reopening also happens on failure, except when keepState is off and the state is
				// still locked.
				if (this.keepState || !this.sourceState.isLocked()) {
					this.repo.reopen();
				}

			}

		}
	}

	public WorkingState getRewriteState() {
		return this.sourceState;
	}

	public void setSkipHistory(boolean skipHistory) {
		this.skipHistory = skipHistory;
	}

	public void setKeepState(boolean keepState) {
		this.keepState = keepState;
	}

	public void setMode(ReportListener commitMode) {
		this.commitMode = commitMode;
	}

	private void backupReflog() {
		if (!this.skipHistory) {
			// The export result is kept and later handed to syncFile by restoreReflog.
			this.reflogBackup = RepoHelper.exportFile(this.repo, RefName.HEAD, "reflog.HEAD.backup");
		}
	}

	private void restoreReflog() {
		if (!this.skipHistory) {
			RepoHelper.syncFile(this.repo, RefName.HEAD, "reflog.HEAD.backup", this.reflogBackup);
			this.repo.reopen();
		}
	}

	@SneakyThrows
	private void finishBranch() {
		// With no context nothing moves. Otherwise the listener hears a forced update unless
		// skipHistory is set, then HEAD is set to the context and IOException is wrapped in
		// AppException.
		NodeContent content = this.sourceState.getContext();
		if (content != null) {
			try {
				if (!this.skipHistory) {
					this.listener.onUpdate(this.repo, content, true);
				}

				RefUpdateOp.applyChange(this.repo, RefName.HEAD, content);
				this.repo.reopen();
			} catch (IOException e) {
				throw AppException.wrap(e);
			}
		}
	}

	private void rollback() {
		// The reflog is put back first. Pending commits are cleared before HEAD is reset to the
		// context.
		this.restoreReflog();
		this.commitMode.onError(this.sourceState);
		this.sourceState.clearPending();
		this.finishBranch();
	}

	@SneakyThrows
	private void rewriteSingle() {
		Revision tree;
		try {
			tree = this.writeIndexTree();
		} catch (IOException e) {
			throw AppException.wrap(e);
		}

		Revision current = this.sourceState.currentNode();
		RevCommit commit = this.repo.getCommit(current);
		ObjectId[] parentIds = new ObjectId[commit.getParentCount()];
		RevCommit[] parents = commit.getParents();

		for(int index = 0; index < parents.length; ++index) {
			Revision rewritten = this.sourceState.getRewritten(Revision.wrapNonZero(parents[index]));
			parentIds[index] = rewritten != null ? rewritten.getId() : parents[index];
		}

		this.recordRewrite(current, commit, parentIds, tree);
		// Without keepState the state is reset after each rewritten commit.
		if (!this.keepState) {
			this.sourceState.reset();
		}

	}

	@SneakyThrows
	private Revision writeIndexTree() throws IOException {
		Repository repository = this.repo.getRepository();
		DirCache cache = new DirCache(repository.getIndexFile(), repository.getFS());
		cache.read();
		if (cache.hasUnmergedPaths()) {
			throw new AppException("Unable to proceed: you should resolve conflict first");
		} else {
			ObjectInserter inserter = repository.newObjectInserter();

			ObjectId treeId;
			try {
				treeId = cache.writeTree(inserter);
			} finally {
				inserter.release();
			}

			return Revision.wrapNonZero(treeId);
		}
	}

	/**
	 * Runs from the superclass constructor, before the subclass constructors assign their fields.
	 * It sets history on, keepState on, simpleMode off and the default report listener.
	 */
	protected void init() {
		this.setSkipHistory(false);
		this.setKeepState(true);
		this.simpleMode = false;
		this.setMode(ReportListener.DEFAULT);
	}

	/**
	 * Loops until nothing is pending. Each pass keeps the current commit reachable, then either
	 * pushes its unvisited parents and leaves it for a later pass, or rewrites it and marks it
	 * visited.
	 */
	private void rewriteAll() {
		while(this.sourceState.hasPending()) {
			Revision current = this.sourceState.currentNode();
			this.preventGc(current);
			RevCommit commit = this.repo.getCommit(current);
			RevCommit[] parents = commit.getParents();
			boolean pending = false;

			for(RevCommit parent : parents) {
				Revision parentRevision = Revision.wrapNonZero(parent);
				// A commit waits until every parent is in the state. Unknown parents are pushed
				// and the commit is revisited later.
				if (!this.sourceState.isVisited(parentRevision)) {
					this.sourceState.pushPending(parentRevision);
					pending = true;
				}
			}

			if (!pending) {
				// Root commits go to rewriteCommit, which acts only when a new parent is recorded
				// for them.
				if (parents.length > 0) {
					this.rewriteWithParents(commit, parents);
				} else {
					this.rewriteCommit(commit);
				}

				this.sourceState.markVisited(current);
			}

			if (!this.keepState) {
				this.sourceState.reset();
			}
		}

	}

	private void rewriteWithParents(RevCommit commit, RevCommit[] parents) {
		// Extra parents related to the commit are dropped first. The commit is rebuilt only if at
		// least one kept parent has a rewritten id, so unchanged commits keep their ids.
		RevCommit[] filtered = this.filterParents(commit, parents);
		ObjectId[] parentIds = new ObjectId[filtered.length];
		boolean changed = false;

		for(int index = 0; index < filtered.length; ++index) {
			RevCommit parent = filtered[index];
			Revision parentRevision = Revision.wrapNonZero(parent);
			Revision rewritten = this.sourceState.getRewritten(parentRevision);
			if (rewritten != null) {
				parentIds[index] = rewritten.getId();
				changed = true;
			} else {
				parentIds[index] = parent;
			}
		}

		if (changed) {
			this.createRewritten(commit, filtered, parentIds);
		}
	}

	private void rewriteCommit(RevCommit commit) {
		Revision revision = Revision.wrapNonZero(commit);
		Revision newParent = this.sourceState.getNewParent(revision);
		if (newParent != null) {
			// Only a root commit may get a new parent. A parentless copy with the tree from
			// writeIndexTree serves as its old parent in the merge.
			AppLogger.checkEquals(0, commit.getParentCount());
			RevCommit emptyParent = this.createEmptyCommit(commit);
			this.createRewritten(commit, new RevCommit[]{emptyParent}, new ObjectId[]{newParent.getId()});
		}
	}

	@SneakyThrows
	private void createRewritten(RevCommit commit, RevCommit[] parents, ObjectId[] newParentIds) {
		if (!this.keepState) {
			this.sourceState.setLocked(true);
			this.sourceState.reset();
		}

		Revision tree;
		try {
			if (this.skipHistory) {
				// With skipHistory the original tree is reused with no merge.
				tree = Revision.wrap(commit.getTree());
			} else {
				tree = this.mergeCommit(commit, parents, newParentIds);
			}

			// A null tree from the merge fails here.
			AppLogger.checkNotNull(tree);
		} catch (SvnRemoteException e) {
			if (this.keepState) {
				this.rollback();
			}

			throw e;
		} catch (IOException e) {
			this.rollback();
			throw AppException.wrap(e);
		} catch (AppException e) {
			this.rollback();
			throw e;
		}

		this.recordRewrite(Revision.wrap(commit), commit, newParentIds, tree);
	}

	private void recordRewrite(Revision original, RevCommit commit, ObjectId[] parentIds, Revision tree) {
		Revision rewritten = this.buildCommit(commit, parentIds, tree);
		// The new id takes the original's place, then both ids are marked visited and the lock is
		// cleared.
		this.sourceState.setRewritten(original, rewritten);
		this.sourceState.markVisited(original);
		this.sourceState.markVisited(rewritten);
		this.sourceState.setLocked(false);
	}

	private RevCommit[] filterParents(RevCommit commit, RevCommit[] parents) {
		// The first parent is always kept. Each further parent is dropped when hasRelation finds
		// it for this commit.
		if (parents.length <= 1) {
			return parents;
		} else {
			ArrayList kept = new ArrayList(1);
			kept.add(parents[0]);

			for(int index = 1; index < parents.length; ++index) {
				RevCommit parent = parents[index];
				if (!this.sourceState.hasRelation(Revision.wrapNonZero(commit.getId()), Revision.wrap(parent))) {
					kept.add(parent);
				}
			}

			return (RevCommit[])kept.toArray(new RevCommit[0]);
		}
	}

	private Revision mergeCommit(RevCommit commit, ObjectId[] parentIds, ObjectId[] newParentIds) throws IOException {
		// Both id arrays are wrapped as Revisions in their given order, and MergeSupport computes
		// the tree from old parents to new ones.
		List parents = new ArrayList();
		ObjectId[] ids = parentIds;
		int count = parentIds.length;

		int index;
		ObjectId id;
		for(index = 0; index < count; ++index) {
			id = ids[index];
			parents.add(Revision.wrapNonZero(id));
		}

		List newParents = new ArrayList();
		ids = newParentIds;
		count = newParentIds.length;

		for(index = 0; index < count; ++index) {
			id = ids[index];
			newParents.add(Revision.wrapNonZero(id));
		}

		return MergeSupport.merge(this.repo, commit, parents, newParents, this.listener);
	}

	private Revision buildCommit(RevCommit commit, ObjectId[] parentIds, Revision tree) {
		// Starts from a builder made from the original commit, replaces tree and parents, writes
		// it and keeps the new id reachable.
		CommitBuilder builder = RepoHelper.toCommitBuilder(commit);
		builder.setTreeId(tree.getId());
		builder.setParentIds(parentIds);
		Revision written = this.repo.writeCommit(builder);
		this.preventGc(written);
		return written;
	}

	// Records the commit in the HEAD reflog so it stays reachable during the rewrite.
	public void preventGc(Revision revision) {
		if (!this.skipHistory) {
			// Each entry runs from the zero id to the revision under a fixed placeholder identity
			// and message.
			this.repo.appendToFile(RefName.HEAD, new ReflogEntry(Revision.zero(), revision, new PersonIdent("prevent", "from@gc"), "Artificial commit to prevent from gc"));
		}
	}

	private void preventGcForAll() {
		// Before the walk, every pending commit and any rewritten id already recorded for it are
		// kept reachable.
		if (!this.skipHistory) {
			Iterator iterator = this.sourceState.getPendingNodes().iterator();

			while(iterator.hasNext()) {
				Revision revision = (Revision)iterator.next();
				this.preventGc(revision);
				Revision rewritten = this.sourceState.getRewritten(revision);
				if (rewritten != null) {
					this.preventGc(rewritten);
				}
			}

		}
	}

	private RevCommit createEmptyCommit(RevCommit commit) {
		// The copy has no parents and takes its tree from writeIndexTree.
		Revision tree = RepoHelper.writeIndexTree(this.repo);
		CommitBuilder builder = RepoHelper.toCommitBuilder(commit);
		builder.setTreeId(tree.getId());
		builder.setParentIds(new ObjectId[0]);
		Revision written = this.repo.writeCommit(builder);
		return this.repo.getCommit(written);
	}
}
