/*
 * Joins a detached repository (repo) with a main repository kept in the directory "main" under
 * repo's metadata directory, then deletes that main repository. doRun sets the order of steps.
 * First it copies objects through the copier, checks that the detached head's tree equals the main
 * commit at the stored revision, and copies missing refs. It then rewrites history from a
 * TraversalState that pairs commits by SVN revision number. Next it moves log files, merges
 * revision-commit indexes and moves references from main into repo. Last it updates the SVN
 * config, resets the fetch state and deletes the main repository. The static detached flag is
 * shared by every instance and changes which files the tree check ignores.
 */
package app.commit;

import app.mibelio.errors.AppException;
import app.mibelio.errors.CloneMismatchException;
import app.mibelio.errors.ErrorCode;
import app.mibelio.errors.JoinCheckException;
import app.mibelio.core.AppLogger;
import app.mibelio.core.BlobRecord;
import app.mibelio.core.BranchInfo;
import app.mibelio.core.BranchRef;
import app.mibelio.core.FetchState;
import app.mibelio.core.FileUtils;
import app.mibelio.core.CommitLookup;
import app.mibelio.core.GitConfig;
import app.mibelio.core.GitLocation;
import app.mibelio.core.MibeLioRepository;
import app.mibelio.core.NodeContent;
import app.mibelio.core.RefFilter;
import app.mibelio.core.RepoHelper;
import app.mibelio.core.SvnRemoteConfig;
import app.mibelio.core.tree.ObjectSource;
import app.mibelio.core.tree.TreeComparison;
import app.mibelio.core.tree.TreeDiff;
import app.mibelio.core.tree.TreeSnapshot;
import app.mibelio.core.tree.TreeWalker;
import app.mibelio.core.tree.visit.TreeVisitor;
import app.mibelio.core.tree.check.AttributeFilter;
import app.mibelio.core.tree.check.CopyFilter;
import app.mibelio.core.tree.check.IgnoreFilter;
import app.mibelio.core.tree.check.NoopFilter;
import app.mibelio.core.tree.check.RenameFilter;
import app.mibelio.core.tree.check.FilterFlags;
import app.mibelio.core.tree.check.SubmoduleFilter;
import app.mibelio.core.tree.check.SymlinkFilter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import lombok.SneakyThrows;

import org.eclipse.jgit.revwalk.RevObject;
import org.eclipse.jgit.revwalk.RevWalk;
import org.tmatesoft.svn.core.SVNException;

/**
 * Action joins detached and main repositories
 */
public class DetachedJoin extends AbstractOperation {
	private final TransportType remote;
	private final SyncListener copier;
	private MibeLioRepository mainRepository;
	/**
	 * Static, so one value is shared by all instances; it starts false and is read by
	 * verifyTreesMatch and buildTreeSnapshot.
	 */
	private static boolean detached = false;

	public static void enableDetached() {
		detached = true;
	}

	public static boolean isDetached() {
		return detached;
	}
	
	public static void setDetached(boolean detached) {
		DetachedJoin.detached = detached;

	}

	/**
	 * remote selects the detached branch and SVN remote being joined; copier is used both to move
	 * objects and by the history rewrite.
	 */
	public DetachedJoin(MibeLioRepository repo, TransportType remote, SyncListener copier) {
		super(repo);
		this.remote = remote;
		this.copier = copier;
	}

	@Override
	@SneakyThrows
	protected void doRun(Monitor monitor) {
		// Revision is the last fetched revision of repo; it locates the matching commit in the
		// main repository's commit index.
		FetchState svnMeta = repo.getSvnMeta();
		Ancestor ancestor = svnMeta.getDetachedBranch(remote);
		long revision = svnMeta.getRevision();

		// A null ancestor means the fetch state records no detached branch for this remote, so
		// there is nothing to join.
		if (ancestor == null)
			throw new AppException("Cannot read branch name from the detached fetch state");

		// Source and target remote hold the same value, so every later lookup in both repositories
		// uses one remote name.
		TransportType remoteFrom = remote;

		TransportType remoteTo = remoteFrom;
		
		// tempRef is taken now and written at the very end by storeSvnRemote, just before the main
		// repository is deleted.
		BranchInfo tempBranch = getMainRepository().getSvnConfig().getBranch(remoteFrom);
		BranchRef tempRef = getMainRepository().branchRef(tempBranch);
		BranchInfo toBranch = tempBranch;
		
		// The ancestor's path is mapped through main's ref filter; the ref of the result picks
		// which commit indexes addCommitMappings pairs up.
		Ancestor toAncestor = toBranch.getRefFilter().find(ancestor.getPath());
		if (toAncestor == null)
			throw new AppException("Cannot find commit for  " + ancestor + " revision " + revision);

		AppLogger.get().info("Collecting all git objects in the main repository " +
				repo.getLocation().getRoot());
		// copyObjects takes progress to 10/20 itself; 17/20 is reported once objects and refs are
		// in place.
		copyObjects(getMainRepository(), repo, monitor);
		monitor.reportProgress(17, 20);

		AppLogger.get().info("Joining detached and main histories");
		// The plan must be built before the rewrite, since it records every ref tip as pending and
		// the commits already matched by revision.
		TraversalState traversalState = buildJoinPlan(revision, this.remote, remoteTo, toAncestor);
		runHistoryRewrite(monitor, traversalState);
		// Both repositories are reopened after the rewrite so the later steps read their current
		// refs and state.
		repo.reopen();
		getMainRepository().reopen();

		// The ancestor is read again after the rewrite and reopen, so the log step uses the value
		// now stored in the fetch state.
		ancestor = svnMeta.getDetachedBranch(this.remote);
		
		AppLogger.get().info("Joining unhandled log");
		// Logs and mappings are handled before references because joinReferences deletes main's
		// refs, and both earlier steps iterate over main's ref list.
		moveLogFiles(remoteFrom, remoteTo, ancestor);

		AppLogger.get().info("Joining revision-commit mappings");
		joinRevisionMappings(remoteFrom, remoteTo, traversalState);

		AppLogger.get().info("Joining references");
		joinReferences(remoteFrom, ancestor, remoteTo);

		AppLogger.get().info("Preparing main repository");

		repo.removeEmptyDirectories();
		getMainRepository().removeEmptyDirectories();

		// Built before the config keys below change, from repo's current metadata, and stored by
		// updateBranch.
		BranchInfo branchToBackup = new BranchInfo(repo, this.remote, repo.getSvnMeta(), "backup-remote"); 

		SvnRemoteConfig svnConfig = repo.getSvnConfig();
		
		svnConfig.put(repo.getSvnMeta(), "svn-remote-settings", remoteTo);
		svnConfig.put(repo.getSvnMeta(), "hidden-remote", remoteTo);
		svnConfig.put(repo.getSvnMeta(), "backup-remote", this.remote);
		
		svnConfig.updateBranch(branchToBackup);
		
		// Only a positive base revision is copied; zero or a negative value leaves repo's recorded
		// revision for the remote unchanged.
		long revisionTo = getMainRepository().getSvnMeta().getBaseRevision(remoteTo);
		
		if (revisionTo > 0)
			repo.getSvnMeta().setRevisionFor(this.remote.toString(), revisionTo);
		
		// Writes the keys put above together with repo's config and metadata.
		svnConfig.update(repo, repo.getRepoConfig(), repo.getSvnMeta());
		
		// We have copied all data from main repo to the clone. Now reset state to the initial one
		clearFetchState();

		storeSvnRemote(tempRef, remoteTo);

		AppLogger.get().info("Deleting temporary repository");
		// Must be the last use of the main repository: it is closed and its directory removed,
		// while the cached field still refers to it.
		deleteRepository(getMainRepository());
		monitor.reportProgress(20, 20);

		AppLogger.get().info("Joining is complete");
	}

	/**
	 * reset alone changes only the in-memory state; save makes the reset persist.
	 */
	private void clearFetchState() {
		FetchState svnMeta = repo.getSvnMeta();
		svnMeta.reset();
		svnMeta.save();
	}

	/**
	 * The tree check runs after objects are copied, because it loads the main commit's tree from
	 * the destination, and before refs are copied, so a mismatch throws before dst gains any refs.
	 */
	private void copyObjects(MibeLioRepository srcRepo, MibeLioRepository dstRepo, Monitor monitor)
			throws AppException {
		copier.onRelocate(srcRepo, dstRepo);
		monitor.reportProgress(10, 20);
		verifyTreesMatch(srcRepo, dstRepo);

		copyRefs(srcRepo, dstRepo);
	}

	/**
	 * Only refs that dst cannot resolve are created, so a ref dst already has keeps its own
	 * target.
	 */
	private void copyRefs(MibeLioRepository src, MibeLioRepository dst) {
		// Refs this repository has are its own work: the history rewrite moves them.
		for (RefName ref : (Collection<RefName>) src.listRefNames())
			if (dst.resolveRevision(ref) == null)
				RefUpdateOp.applyChange(dst, ref, src.resolveRevision(ref));
	}

	/**
	 * Parses every object id of src through a RevWalk over dst; the walk is released in finally
	 * even when parsing fails.
	 */
	@SuppressWarnings("unused")
	private void walkAllObjects(MibeLioRepository src, MibeLioRepository dst, Monitor monitor) {
		final RevWalk walk = new RevWalk(dst.getRepository());
		try {
			parseAllObjects(walk, src, monitor);
		} catch (IOException ex) {
			throw AppException.wrap(ex);
		} finally {
			walk.release();
		}
	}

	/**
	 * Progress runs from just above 10/20 up to 17/20: with size 100 and count 50 it reports 1000
	 * + 350 = 1350 of 2000, which is 13.5/20.
	 */
	private void parseAllObjects(RevWalk walk, MibeLioRepository repository, Monitor monitor) throws IOException {
		final Collection<Revision> ids = RepoHelper.collectAllIds(repository);
		final int size = ids.size();
		int count = 0;
		for (Revision id : ids) {
			verifyObjectCopied(walk, id);
			++count;
			monitor.reportProgress(size * 10 + count * 7, 20 * size);
		}
	}

	/**
	 * parseAny fails for an object absent from the walk's repository; a null result is also
	 * treated as a failed copy.
	 */
	private void verifyObjectCopied(RevWalk walk, Revision id) throws IOException {
		RevObject obj = walk.parseAny(id.getId());
		if (obj == null)
			throw new AppException("Unable to join repositories: " + id + " was not properly copied");
	}

	/**
	 * Checks that the detached head and the matching commit of the background clone have equal trees.
	 */
	private void verifyTreesMatch(MibeLioRepository repository, MibeLioRepository background)
			throws AppException {
		// Head, remote and ancestor all come from the background repository's fetch state and must
		// all be present.
		final Revision head = background.getSvnMeta().getHead();
		final TransportType remote = background.getSvnMeta().getRemote();
		final Ancestor ancestor = background.getSvnMeta().getDetachedBranch(remote);

		AppLogger.check(head != null && remote != null && ancestor != null);

		final long revision = background.getSvnMeta().getRevision();
		// The commit is found in the other repository's commit index at the fetched revision, but
		// its tree is read from background below.
		final Revision joinCommit = findRevisionCommit(repository, remote, ancestor, revision);

		AppLogger.get().info("Checking that joining commits " + head + " and " + joinCommit +
				" have the same contents");

		String errorMessage = null;
		final TreeSnapshot headTree = buildTreeSnapshot(background, head);
		final TreeSnapshot commit = buildTreeSnapshot(background, joinCommit);

		// With the flag set, the walker-based check runs first; the flat snapshot comparison runs
		// only if that check reports nothing.
		if (detached)
			errorMessage = checkTreeConsistency(background, this.remote, ancestor, revision, head, joinCommit);

		if (errorMessage == null) {
			errorMessage = firstTreeDifference(background, headTree, commit);
		}
		// Both trees are dumped in full to the log before the exception, to show where they
		// differ.
		if (errorMessage != null) {
			logTreeWithTitle("HEAD", headTree, background);
			logTreeWithTitle("Background", commit, background);
			throw new CloneMismatchException("An error occurred while cloning. Trees of detached head " +
					head + " and background clone " + joinCommit +
					" are not equal. Details: " + errorMessage);
		}
	}

	/**
	 * Runs one TreeDiff over two comparisons, each pairing a commit's tree with its own tree
	 * walker. A JoinCheckException with the consistency-check code becomes the returned message;
	 * other codes are rethrown and SVNException is wrapped. Null means the diff ran to the end.
	 */
	private String checkTreeConsistency(MibeLioRepository background, TransportType remote, Ancestor ancestor, long revision,
	                                    Revision revision1, Revision revision2)
			throws AppException {

		BranchInfo remoteInfo = background.getSvnConfig().getBranch(remote);
		BranchRef branchRef = background.branchRef(remoteInfo);

		final TreeDiff diff = new TreeDiff();
		diff.prepare();
		diff.addSource(new TreeComparison(new ObjectSource(background, background.getTreeId(revision1)),
				createTreeWalker(background, branchRef, ancestor, revision, background.getSvnOptions()), "", false));
		diff.addSource(new TreeComparison(new ObjectSource(background, background.getTreeId(revision2)),
				createTreeWalker(background, branchRef, ancestor, revision, background.getSvnOptions()), "", false));
		diff.setFilter(DiffFilter.ACCEPT_ALL_FILTER);
		diff.setRecursive(true);
		diff.addListener(new JoinDiffHandler(this));

		try {
			diff.run();
		} catch (JoinCheckException ex) {
			if (ex.getCode() == ErrorCode.DETACHED_JOIN_CONSISTENCY_CHECK)
				return ex.getMessage();
			throw ex;
		} catch (SVNException ex) {
			throw AppException.wrap(ex);
		}

		return null;
	}

	/**
	 * NoopFilter, AttributeFilter and TreeFilter are always added; the other filters depend on the
	 * file system and the options. Later filters share the walker's attribute and property caches.
	 */
	static TreeWalker createTreeWalker(MibeLioRepository src, BranchRef ref,
	                                   Ancestor ancestor, long masterRev, Options cfg) {
		final TreeWalker tw = new TreeWalker(src, ref, TreeVisitor.DEFAULT, FilterFlags.DEFAULT,
				ancestor, masterRev);
		tw.addFilter(new NoopFilter());
		if (RepoHelper.hasExecutableFs(src))
			tw.addFilter(new SubmoduleFilter());
		tw.addFilter(new AttributeFilter(src));
		if (cfg.isKeywordExpansion())
			tw.addFilter(new IgnoreFilter(src));
		if (cfg.isEolStyle())
			tw.addFilter(new SymlinkFilter(src, ref, ancestor));
		if (cfg.isPropertyFiltering())
			tw.addFilter(new RenameFilter(src, tw.getAttributeCache()));
		if (cfg.isExternalsHandling())
			tw.addFilter(new CopyFilter(src, tw.getAttributeCache(), tw.getPropertyCache()));
		tw.addFilter(new TreeFilter(src, ref, ancestor, masterRev, cfg));
		return tw;
	}

	/**
	 * Unless the flag is set, the three git metadata files are left out of both sides;
	 * .gitsvnattributes is always left out.
	 */
	private TreeSnapshot buildTreeSnapshot(MibeLioRepository background, Revision revision) {
		TreeSnapshot source = new TreeSnapshot();
		source.load(background, background.getTreeId(revision), false);
		if (!detached) {
			source.exclude(".gitignore");
			source.exclude(".gitattributes");
			source.exclude(".gitsvnextmodules");
		}
		source.exclude(".gitsvnattributes");
		return source;
	}

	/**
	 * Returns the first difference as a message, or null when the trees match. Counts are compared
	 * first, then entries are compared by position, so both snapshots must list entries in the
	 * same order. For example, entries with equal state and path but ids X and Y give "p (X) is
	 * not equal to p (Y)".
	 */
	private String firstTreeDifference(MibeLioRepository repository, TreeSnapshot head, TreeSnapshot commit) {
		if (head.getEntryCount() != commit.getEntryCount())
			return "Tree sizes are different.";
		final Iterator<SvnConfigView> iteratorA = head.iterator();
		final Iterator<SvnConfigView> iteratorB = commit.iterator();
		while (true) {
			boolean a = iteratorA.hasNext();
			boolean b = iteratorB.hasNext();
			if (a != b)
				return "Tree sizes are different.";
			if (!a || !b)
				break;
			SvnConfigView first = iteratorA.next();
			SvnConfigView second = iteratorB.next();
			if (!entriesEqual(first, second)) {
				// Blob contents are logged only when one side is one of the three metadata files.
				if (isGitMetadataFile(first) || isGitMetadataFile(second)) {
					logEntryDifference(repository, first, second);
				}
				return first.getPath() + " (" + first.getCommit() + ") is not equal to " +
						second.getPath() + " (" + second.getCommit() + ")";
			}
		}
		return null;
	}

	private void logEntryDifference(MibeLioRepository repository, SvnConfigView entry1, SvnConfigView entry2) {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("====").append(entry1.getPath()).append("(main repository version) ====").append('\n');
		stringBuilder.append(readEntryContent(repository, entry1)).append('\n');
		stringBuilder.append("====").append(entry2.getPath()).append("(detached repository version) ====").append('\n');
		stringBuilder.append(readEntryContent(repository, entry2)).append('\n');
		stringBuilder.append("====").append('\n');
		AppLogger.get().info(stringBuilder.toString());
	}

	private boolean isGitMetadataFile(SvnConfigView entry) {
		String name = entry.getPath();
		return ".gitignore".equals(name) ||
				".gitattributes".equals(name) ||
				".gitsvnextmodules".equals(name);
	}

	/**
	 * Missing entries print a placeholder; other blobs are decoded with the platform's default
	 * charset.
	 */
	private String readEntryContent(MibeLioRepository repository, SvnConfigView entry) {
		if (entry.getState() == NodeType.MISSING)
			return "<MISSING>";
		return new String(repository.readBlob(entry.getCommit()));
	}

	/**
	 * State, path and object id must all match; ids are compared with Objects.equals, so two null
	 * ids count as equal.
	 */
	private boolean entriesEqual(SvnConfigView a, SvnConfigView b) {
		if (a.getState() != b.getState())
			return false;
		if (!a.getPath().equals(b.getPath()))
			return false;
		if (!Objects.equals(a.getCommit(), b.getCommit()))
			return false;
		return true;
	}

	/**
	 * Fails with a re-clone hint when the remote has no branch config, or when the index for the
	 * ancestor's ref has no commit at lastJoined.
	 */
	private Revision findRevisionCommit(MibeLioRepository background, TransportType remote, Ancestor ancestor,
			long lastJoined)
			throws AppException {
		
		BranchInfo remoteInfo = background.getSvnConfig().getBranch(remote);
		
		if (remoteInfo == null)
			throw new AppException("Cannot find remote " + remote + " in the repostiory at " +
				background.getLocation().getRoot() + ".\n" +
				"Re-clone the repository from scratch.");
		

		BranchRef branchRef = background.branchRef(remoteInfo);
		String branch = ancestor.getPath();
		
		final Revision commit = branchRef.getLookup(ancestor.getRef()).findAt(lastJoined);
		
		if (commit == null)
			throw new AppException("Cannot find revision " + lastJoined + ", branch " + branch +
				" in repository at " + background.getLocation().getRoot() + ".\n" +
				"Re-clone the repository from scratch.");
		return commit;
	}

	/**
	 * Both keys get the same remote name, and save writes them out.
	 */
	private void storeSvnRemote(BranchRef branchRef, TransportType remote) {
		GitConfig config = branchRef.getConfig();
		config.setString("svn-remote", remote.toString());
		config.setString("svn-git-remote", remote.toString());
		config.save();
	}

	/**
	 * Uses RefUpdateStep as the mode, skips history and keeps state, driven by the pending tips
	 * and mappings in traversalState.
	 */
	private void runHistoryRewrite(Monitor monitor, TraversalState traversalState) {
		RebaseCommand rebase = new RebaseCommand(repo, traversalState, copier);
		rebase.setMode(new RefUpdateStep(repo, copier, null));
		rebase.setSkipHistory(true);
		rebase.setKeepState(true);
		rebase.run(monitor);
	}

	@Override
	protected void check() {
		// Disable check.
		// We will check that state of the detached repo is consistent with the state of the main repo
		// in doRun.
	}


	/**
	 * Tips are pushed before mappings are added, so the state holds every start point together
	 * with the commits already paired.
	 */
	private TraversalState buildJoinPlan(long revision, TransportType src, TransportType dst, Ancestor toAncestor) {
		TraversalState traversalState = new TraversalState();
		// Every ref tip of this repository is pushed as pending so the rewrite reaches all of them.
		for (RefName ref : (Collection<RefName>) repo.listRefNames())
			traversalState.pushPending(repo.getObjectIdOrFail(ref));
		addCommitMappings(traversalState, src, dst, toAncestor, revision);
		return traversalState;
	}

	/**
	 * Both indexes are read for the same ref, the one from toAncestor, over the full range from
	 * revision 0 up to Long.MAX_VALUE.
	 */
	private void addCommitMappings(TraversalState traversalState,
	                               TransportType fromSvnRemote, TransportType toSvnRemote,
	                               Ancestor toAncestor, long revision){
		BranchInfo fromBranch = repo.getSvnConfig().getBranch(fromSvnRemote);
		BranchInfo toBranch = getMainRepository().getSvnConfig().getBranch(toSvnRemote);
		BranchRef fromRef = repo.branchRef(fromBranch);
		BranchRef toRef = getMainRepository().branchRef(toBranch);
		RefName toRemoteRef = toAncestor.getRef();
		RefName fromRemoteRef = toRemoteRef;

		CommitLookup fromIndex = fromRef.getLookup(fromRemoteRef);
		CommitLookup toIndex = toRef.getLookup(toRemoteRef);

		RevisionRange range1 = new RevisionRange(0, PathMode.INCLUDING,
				Long.MAX_VALUE, PathMode.INCLUDING, Long.MAX_VALUE);
		final List<RevisionLocation> from = fromIndex.listRevisions(range1);


		RevisionRange range2 = new RevisionRange(0, PathMode.INCLUDING,
				Long.MAX_VALUE, PathMode.INCLUDING, Long.MAX_VALUE);
		final List<RevisionLocation> to = toIndex.listRevisions(range2);
		mapCommitsByRevision(traversalState, from, to);
	}

	/**
	 * Pairs entries by revision number: if repo's index maps r5 to A and main's maps r5 to B, A is
	 * recorded as rewritten to B and then marked visited. If several entries share a revision, the
	 * last pairing wins. The nested loop costs size(from) times size(to).
	 */
	private void mapCommitsByRevision(TraversalState traversalState,
	                                  List<RevisionLocation> from, List<RevisionLocation> to) {
		final List<Revision> remove = new ArrayList<>();
		for (RevisionLocation masterCommit : from) {
			long masterRev = masterCommit.getRevision();
			for (RevisionLocation detachedCommit : to) {
				if (detachedCommit.getRevision() == masterRev) {
					final Revision revision = masterCommit.getTarget();
					traversalState.setRewritten(revision, detachedCommit.getTarget());
					remove.add(revision);
				}
			}
		}
		for (Revision rev : remove)
			traversalState.markVisited(rev);
	}

	/**
	 * Visits each main ref that main's ref filter allows and merges the two commit indexes for
	 * that ref into repo's index.
	 */
	private void joinRevisionMappings(TransportType fromSvnRemote, TransportType toSvnRemote, TraversalState traversalState) {
		
		BranchInfo fromBranch = repo.getSvnConfig().getBranch(fromSvnRemote);
		BranchInfo toBranch = getMainRepository().getSvnConfig().getBranch(toSvnRemote);

		RefFilter allowedRefs = toBranch.getRefFilter();
		BranchRef branchRef = repo.branchRef(fromBranch);

		for (RefName ref : (Collection<RefName>) getMainRepository().listRefNames()) {
			if (allowedRefs.find(ref) == null)
				continue;
			RefName remoteRef = ref;
			RevisionRange range = new RevisionRange(0, PathMode.INCLUDING, Long.MAX_VALUE, PathMode.EXCLUDING, 1);
			CommitLookup fromIndex = branchRef.getLookup(remoteRef);
			CommitLookup toIndex = getMainRepository().branchRef(toBranch).getLookup(ref);

			// This local hides the static flag inside the loop; each flag only tests whether the
			// index has any entry in the range.
			boolean detached = fromIndex.listRevisions(range).size() > 0;
			boolean master = toIndex.listRevisions(range).size() > 0;

			if (!master && !detached)
				continue;

			if (master) {
				RevisionRange full = new RevisionRange(0, PathMode.INCLUDING, Long.MAX_VALUE, PathMode.EXCLUDING, -1);
				// Detached mappings must be read before clear below, otherwise they would be
				// lost before being re-added.
				final List<RevisionLocation> detachedRevisions =
						fromIndex.listRevisions(full);
				final List<RevisionLocation> masterRevisions =
						toIndex.listRevisions(full);

				// Repo's index is rebuilt: main's entries go in first, then the detached entries,
				// each pointing at its rewritten commit. Main's index is emptied after that.
				fromIndex.clear();
				for (RevisionLocation commit : masterRevisions) {
					fromIndex.put(commit.getTarget(), commit.getRevision());
					// The main repository's commits keep their SVN origin in this repository's
					// history index too.
					BlobRecord origin = getMainRepository().getObjectCreator().find(commit.getTarget());
					// An origin record is copied only when main has one and repo has none, so an
					// existing record in repo is never overwritten.
					if (origin != null && repo.getObjectCreator().find(commit.getTarget()) == null) {
						repo.getObjectCreator().record(commit.getTarget(), origin);
					}
				}

				for (RevisionLocation detachedCommit : detachedRevisions) {
					final Revision revision = traversalState.getRewritten(detachedCommit.getTarget());
					// getRewritten returning null keeps the original detached commit.
					Revision commit = revision != null ? revision : detachedCommit.getTarget();
					fromIndex.put(commit, detachedCommit.getRevision());
				}

				toIndex.clear();

			} else {
				// Only the detached index has entries here, and it is cleared.
				fromIndex.clear();
			}
		}
	}

	/**
	 * For each main ref the filter allows, main's log file replaces repo's. If main has no log, or
	 * repo's path is null, repo's existing log is deleted instead.
	 */
	private void moveLogFiles(TransportType fromSvnRemote, TransportType toSvnRemote,
	                          Ancestor fromAncestor) {
		
		RefFilter allowedRefs = getMainRepository().getSvnConfig().getBranch(toSvnRemote).getRefFilter();
		Collection<RefName> refs = getMainRepository().listRefNames();

		GitLocation detachedLocation = repo.getLocation();
		GitLocation backgroundLocation = getMainRepository().getLocation();

		for (RefName ref : refs) {
			if (allowedRefs.find(ref) == null)
				continue;
			RefName detachedRef = ref;

			File detachedLog = detachedLocation.fileFor(detachedRef);
			File backgroundLog = backgroundLocation.fileFor(ref);

			if (backgroundLog == null || !backgroundLog.exists() || detachedLog == null) {
				if (detachedLog != null && detachedLog.exists()) {
					detachedLog.delete();
				}
				continue;
			}
			FileUtils.mkdirs(detachedLog.getParentFile());
			FileUtils.copyFile(backgroundLog, detachedLog);
			backgroundLog.delete();
		}
	}

	/**
	 * The ancestor's own ref is only deleted from main. Every other allowed ref is set in repo to
	 * main's target and then deleted from main. Both repositories are reopened afterwards.
	 */
	private void joinReferences(TransportType fromRemote, Ancestor ancestor, TransportType toSvnRemote) {
		RefFilter allowedRefs = getMainRepository().getSvnConfig().getBranch(toSvnRemote).getRefFilter();
		Collection<RefName> refs = getMainRepository().listRefNames();
		for (RefName ref : refs) {
			if (allowedRefs.find(ref) == null)
				continue;
			RefName detachedRef = ref;

			if (detachedRef.equals(ancestor.getRef())) {
				RefUpdateOp.deleteRef(getMainRepository(), detachedRef);
			} else {
				final NodeContent rev = getMainRepository().resolveRevision(detachedRef);
				RefUpdateOp.applyChange(repo, detachedRef, rev);
				RefUpdateOp.deleteRef(getMainRepository(), detachedRef);
			}
		}
		repo.reopen();
		getMainRepository().reopen();
	}

	/**
	 * Closed before the directory is deleted, so no open handle points into the removed files.
	 */
	private void deleteRepository(MibeLioRepository background) {
		final File location = background.getLocation().getRoot();
		background.close();
		FileUtils.deleteRecursively(location);
	}

	private MibeLioRepository getMainRepository() {
		// Created lazily and cached, from the directory "main" of this repository's SVN metadata.
		if (this.mainRepository == null) {
			File file = new File(repo.getLocation().getMetaDir(), "main");
			mainRepository = repo.withDirectory(file);
		}
		return this.mainRepository;
	}

	private void logTreeWithTitle(String title, TreeSnapshot treeSnapshot, MibeLioRepository repository)
	{
		AppLogger.get().info(title);
		printTreeEntries(treeSnapshot, "", repository);
	}

	/**
	 * Logs the tree id, then each entry, going into subtrees with two more spaces of indent. Any
	 * AppException while loading or logging becomes a CloneMismatchException with no message.
	 */
	private void printTreeEntries(TreeSnapshot tree, String indent, MibeLioRepository repository)
	{
			AppLogger.get().info(indent + tree.getId());

			for (SvnConfigView node : tree)
			{
				if (node.getState() == NodeType.TREE)
				{
					TreeSnapshot subTree = new TreeSnapshot();
					try
					{
						subTree.load(repository, node.getCommit(), false);
					}
					catch (AppException ex)
					{
						throw new CloneMismatchException();
					}

					printTreeEntries(subTree, indent + "  ", repository);
				}
				else
				{
					try
					{
						AppLogger.get().info(indent + "  "
								+ node.getPath() + " " + node.getCommit() + " " + node.getState() + " ");
					}
					catch (AppException e)
					{
						throw new CloneMismatchException();
					}
				}
			}
		}

}
