package app.commit;

import app.mibelio.errors.AppException;
import app.mibelio.errors.CloneMismatchException;
import app.mibelio.errors.ErrorCode;
import app.mibelio.errors.JoinCheckException;
import app.mibelio.core.AppLogger;
import app.mibelio.core.BranchInfo;
import app.mibelio.core.BranchRef;
import app.mibelio.core.FetchState;
import app.mibelio.core.FileUtils;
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
import app.mibelio.core.tree.filter.AttributeFilter;
import app.mibelio.core.tree.filter.CopyFilter;
import app.mibelio.core.tree.filter.EntryOptions;
import app.mibelio.core.tree.filter.IgnoreFilter;
import app.mibelio.core.tree.filter.NoopFilter;
import app.mibelio.core.tree.filter.RenameFilter;
import app.mibelio.core.tree.filter.SortOrder;
import app.mibelio.core.tree.filter.SubmoduleFilter;
import app.mibelio.core.tree.filter.SymlinkFilter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import lombok.SneakyThrows;

import org.eclipse.jgit.revwalk.RevObject;
import org.eclipse.jgit.revwalk.RevWalk;
import org.tmatesoft.svn.core.SVNException;

/**
 * Action joins detached and main repositories
 */
public class DetachedJoin extends AbstractOperation {
	private final SvnRemoteId remote;
	private final SyncListener copier;
	private MibeLioRepository mainRepository;
	/**
	 * Shared by every instance in the JVM; when true, the consistency check runs and the three git
	 * metadata files stay in the tree snapshots.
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

	public DetachedJoin(MibeLioRepository repo, SvnRemoteId remote, SyncListener copier) {
		super(repo);
		this.remote = remote;
		this.copier = copier;
	}

	@Override
	@SneakyThrows
	protected void doRun(Monitor monitor) {
		FetchState svnMeta = repo.getSvnMeta();
		Ancestor ancestor = svnMeta.getAncestor(remote);
		long revision = svnMeta.getRevision();

		if (ancestor == null)
			throw new AppException("Cannot read branch name from the detached fetch state");

		SvnRemoteId remoteFrom = remote;

		SvnRemoteId remoteTo = remoteFrom;
		
		// Source and target remotes are the same id; the branch is looked up in the main
		// repository's config.
		BranchInfo tempBranch = getMainRepository().getSvnConfig().getRemote(remoteFrom);
		BranchRef tempRef = getMainRepository().getBranchRef(tempBranch);
		BranchInfo toBranch = tempBranch;
		
		// The detached ancestor's branch must exist in the main repository's ref filter.
		Ancestor toAncestor = toBranch.getRefFilter().findRef(ancestor.getBranchName());
		if (toAncestor == null)
			throw new AppException("Cannot find commit for  " + ancestor + " revision " + revision);

		AppLogger.getInstance().info("Collecting all git objects in the main repository " +
				repo.getLocation().getPath());
		// Objects flow from the main repository into this one; trees are checked before any ref is
		// copied.
		copyObjects(getMainRepository(), repo, monitor);
		monitor.progress(17, 20);

		AppLogger.getInstance().info("Joining detached and main histories");
		TraversalState traversalState = buildJoinPlan(revision, this.remote, remoteTo, toAncestor);
		runHistoryRewrite(monitor, traversalState);
		// Both repositories are reopened so the following steps see the rewritten refs.
		repo.reopen();
		getMainRepository().reopen();

		// Read again after the rewrite and reopen so later steps see the fetch state as it is now.
		ancestor = svnMeta.getAncestor(this.remote);
		
		AppLogger.getInstance().info("Joining unhandled log");
		moveLogFiles(remoteFrom, remoteTo, ancestor);

		AppLogger.getInstance().info("Joining revision-commit mappings");
		joinRevisionMappings(remoteFrom, remoteTo, traversalState);

		AppLogger.getInstance().info("Joining references");
		joinReferences(remoteFrom, ancestor, remoteTo);

		AppLogger.getInstance().info("Preparing main repository");

		repo.removeEmptyDirectories();
		getMainRepository().removeEmptyDirectories();

		// Built from the state before the config changes below, then added after them.
		BranchInfo branchToBackup = new BranchInfo(repo, this.remote, repo.getSvnMeta(), "backup-remote"); 

		SvnRemoteConfig svnConfig = repo.getSvnConfig();
		
		svnConfig.put(repo.getSvnMeta(), "svn-remote-settings", remoteTo);
		svnConfig.put(repo.getSvnMeta(), "hidden-remote", remoteTo);
		svnConfig.put(repo.getSvnMeta(), "backup-remote", this.remote);
		
		svnConfig.add(branchToBackup);
		
		long revisionTo = getMainRepository().getSvnMeta().getRevisionFor(remoteTo);
		
		// A revision of zero or less leaves this repository's revision unchanged.
		if (revisionTo > 0)
			repo.getSvnMeta().setRevisionFor(this.remote, revisionTo);
		
		// Runs after the puts above and after the backup branch is added.
		svnConfig.remove(repo, repo.getRepoConfig(), repo.getSvnMeta());
		
		// We have copied all data from main repo to the clone. Now reset state to the initial one
		clearFetchState();

		storeSvnRemote(tempRef, remoteTo);

		AppLogger.getInstance().info("Deleting temporary repository");
		// Must stay last: every earlier step reads from the main repository, and it is closed
		// here.
		deleteRepository(getMainRepository());
		monitor.progress(20, 20);

		AppLogger.getInstance().info("Joining is complete");
	}

	private void clearFetchState() {
		FetchState svnMeta = repo.getSvnMeta();
		// Reset alone is not persisted; save writes the cleared state.
		svnMeta.reset();
		svnMeta.save();
	}

	private void copyObjects(MibeLioRepository srcRepo, MibeLioRepository dstRepo, Monitor monitor)
			throws AppException {
		copier.onRelocate(srcRepo, dstRepo);
		monitor.progress(10, 20);
		// A mismatch throws here, so refs in the destination are only touched when trees match.
		verifyTreesMatch(srcRepo, dstRepo);

		copyRefs(srcRepo, dstRepo);
	}

	private void copyRefs(MibeLioRepository src, MibeLioRepository dst) {
		for (PropertyName ref : src.listRefNames())
			RefUpdateOp.setRevision(dst, ref, src.resolveRevision(ref));
	}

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

	private void parseAllObjects(RevWalk walk, MibeLioRepository repository, Monitor monitor) throws IOException {
		final Collection<Revision> ids = RepoHelper.collectAllIds(repository);
		final int size = ids.size();
		int count = 0;
		for (Revision id : ids) {
			verifyObjectCopied(walk, id);
			++count;
			monitor.progress(size * 10 + count * 7, 20 * size);
		}
	}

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
		final Revision head = background.getSvnMeta().getHead();
		final SvnRemoteId remote = background.getSvnMeta().getRemote();
		final Ancestor ancestor = background.getSvnMeta().getAncestor(remote);

		// All three values are needed to locate the join commit; a null fails here.
		AppLogger.require(head != null && remote != null && ancestor != null);

		final long revision = background.getSvnMeta().getRevision();
		final Revision joinCommit = findRevisionCommit(repository, remote, ancestor, revision);

		AppLogger.getInstance().info("Checking that joining commits " + head + " and " + joinCommit +
				" have the same contents");

		String errorMessage = null;
		final TreeSnapshot head_ = buildTreeSnapshot(background, head);
		final TreeSnapshot commit = buildTreeSnapshot(background, joinCommit);

		// The consistency check's message takes precedence; the snapshot comparison runs only when
		// it found nothing.
		if (detached)
			errorMessage = checkTreeConsistency(background, this.remote, ancestor, revision, head, joinCommit);

		if (errorMessage == null) {
			errorMessage = firstTreeDifference(background, head_, commit);
		}
		if (errorMessage != null) {
			// Both trees are logged before throwing so the mismatch can be inspected.
			logTreeWithTitle("HEAD", head_, background);
			logTreeWithTitle("Background", commit, background);
			throw new CloneMismatchException("An error occurred while cloning. Trees of detached head " +
					head + " and background clone " + joinCommit +
					" are not equal. Details: " + errorMessage);
		}
	}

	private String checkTreeConsistency(MibeLioRepository background, SvnRemoteId remote, Ancestor ancestor, long revision,
	                                    Revision revision1, Revision revision2)
			throws AppException {

		BranchInfo remoteInfo = background.getSvnConfig().getRemote(remote);
		BranchRef branchRef = background.getBranchRef(remoteInfo);

		// Each commit's tree is compared against its own freshly built walker for the same branch
		// and revision.
		final TreeDiff diff = new TreeDiff();
		diff.begin();
		diff.add(new TreeComparison(new ObjectSource(background, background.getTreeId(revision1)),
				createTreeWalker(background, branchRef, ancestor, revision, background.getSvnOptions()), "", false));
		diff.add(new TreeComparison(new ObjectSource(background, background.getTreeId(revision2)),
				createTreeWalker(background, branchRef, ancestor, revision, background.getSvnOptions()), "", false));
		diff.setFilter(DiffFilter.ATTRIBUTE_FILTER);
		diff.setRecursive(true);
		diff.setHandler(new JoinDiffHandler(this));

		try {
			diff.run();
		} catch (JoinCheckException ex) {
			// Only this error code means a mismatch and becomes the returned message; other codes
			// propagate. Null means consistent.
			if (ex.getCode() == ErrorCode.DETACHED_JOIN_CONSISTENCY_CHECK)
				return ex.getMessage();
			throw ex;
		} catch (IOException ex) {
			throw AppException.wrap(ex);
		} catch (SVNException ex) {
			throw AppException.wrap(ex);
		}

		return null;
	}

	static TreeWalker createTreeWalker(MibeLioRepository src, BranchRef ref,
	                                   Ancestor ancestor, long masterRev, Options cfg) {
		// Filters are added in a fixed order, always starting with NoopFilter and ending with
		// TreeFilter; the others depend on the file system and options.
		final TreeWalker tw = new TreeWalker(src, ref, EntryOptions.DEFAULT, SortOrder.DEFAULT,
				ancestor, masterRev);
		tw.add(new NoopFilter());
		if (RepoHelper.hasExecutableFs(src))
			tw.add(new SubmoduleFilter());
		tw.add(new AttributeFilter(src));
		if (cfg.isIgnored())
			tw.add(new IgnoreFilter(src));
		if (cfg.isSymlinks())
			tw.add(new SymlinkFilter(src, ref, ancestor));
		if (cfg.isRenames())
			tw.add(new RenameFilter(src, tw.getTrees()));
		if (cfg.isCopies())
			tw.add(new CopyFilter(src, tw.getTrees(), tw.getBlobs()));
		tw.add(new TreeFilter(src, ref, ancestor, masterRev, cfg));
		return tw;
	}

	private TreeSnapshot buildTreeSnapshot(MibeLioRepository background, Revision revision) {
		TreeSnapshot source = new TreeSnapshot();
		source.load(background, background.getTreeId(revision), false);
		// The three git metadata files are only compared in detached mode; .gitsvnattributes is
		// always left out.
		if (!detached) {
			source.exclude(".gitignore");
			source.exclude(".gitattributes");
			source.exclude(".gitsvnextmodules");
		}
		source.exclude(".gitsvnattributes");
		return source;
	}

	private String firstTreeDifference(MibeLioRepository repository, TreeSnapshot head, TreeSnapshot commit) {
		// Entries are compared by position, so both snapshots must iterate in the same order. Two
		// empty trees compare equal and return null.
		if (head.size() != commit.size())
			return "Tree sizes are different.";
		final Iterator<TreeEntry> iteratorA = head.iterator();
		final Iterator<TreeEntry> iteratorB = commit.iterator();
		while (true) {
			boolean a = iteratorA.hasNext();
			boolean b = iteratorB.hasNext();
			if (a != b)
				return "Tree sizes are different.";
			if (!a || !b)
				break;
			TreeEntry first = iteratorA.next();
			TreeEntry second = iteratorB.next();
			if (!entriesEqual(first, second)) {
				// Only for the git metadata files are both contents logged, as text.
				if (isGitMetadataFile(first) || isGitMetadataFile(second)) {
					logEntryDifference(repository, first, second);
				}
				return first.getName() + " (" + first.getId() + ") is not equal to " +
						second.getName() + " (" + second.getId() + ")";
			}
		}
		return null;
	}

	private void logEntryDifference(MibeLioRepository repository, TreeEntry entry1, TreeEntry entry2) {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("====").append(entry1.getName()).append("(main repository version) ====").append('\n');
		stringBuilder.append(readEntryContent(repository, entry1)).append('\n');
		stringBuilder.append("====").append(entry2.getName()).append("(detached repository version) ====").append('\n');
		stringBuilder.append(readEntryContent(repository, entry2)).append('\n');
		stringBuilder.append("====").append('\n');
		AppLogger.getInstance().info(stringBuilder.toString());
	}

	private boolean isGitMetadataFile(TreeEntry entry) {
		String name = entry.getName();
		return ".gitignore".equals(name) ||
				".gitattributes".equals(name) ||
				".gitsvnextmodules".equals(name);
	}

	private String readEntryContent(MibeLioRepository repository, TreeEntry entry) {
		if (entry.isMissing())
			return "<MISSING>";
		// Blob bytes are decoded with the platform default charset.
		return new String(repository.readBlob(entry.getId()));
	}

	private boolean entriesEqual(TreeEntry a, TreeEntry b) {
		if (a.getType() != b.getType())
			return false;
		if (!a.getName().equals(b.getName()))
			return false;
		if (!org.a.a.a.b.a(a.getId(), b.getId()))
			return false;
		return true;
	}

	private Revision findRevisionCommit(MibeLioRepository background, SvnRemoteId remote, Ancestor ancestor,
			long lastJoined)
			throws AppException {
		
		BranchInfo remoteInfo = background.getSvnConfig().findRemote(remote);
		
		// A remote missing from the clone cannot be joined; the message asks for a fresh clone.
		if (remoteInfo == null)
			throw new AppException("Cannot find remote " + remote + " in the repostiory at " +
				background.getLocation().getPath() + ".\n" +
				"Re-clone the repository from scratch.");
		

		BranchRef branchRef = background.getBranchRef(remoteInfo);
		String branch = ancestor.getBranchName();
		
		// The commit recorded for the last joined revision on the ancestor's ref.
		final Revision commit = branchRef.getRevision(ancestor.getRef()).findAt(lastJoined);
		
		if (commit == null)
			throw new AppException("Cannot find revision " + lastJoined + ", branch " + branch +
				" in repository at " + background.getLocation().getPath() + ".\n" +
				"Re-clone the repository from scratch.");
		return commit;
	}

	private void storeSvnRemote(BranchRef branchRef, SvnRemoteId remote) {
		GitConfig config = branchRef.getConfig();
		// Both keys receive the same remote id.
		config.setString("svn-remote", remote.toString());
		config.setString("svn-git-remote", remote.toString());
		config.save();
	}

	private void runHistoryRewrite(Monitor monitor, TraversalState traversalState) {
		RebaseCommand rebase = new RebaseCommand(repo, traversalState, copier);
		rebase.addStep(new RefUpdateStep(repo, copier, null));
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


	private TraversalState buildJoinPlan(long revision, SvnRemoteId src, SvnRemoteId dst, Ancestor toAncestor) {
		TraversalState traversalState = new TraversalState();
		// Every ref tip of this repository is selected so the rewrite reaches all of them.
		for (PropertyName ref : repo.listRefNames())
			traversalState.selectNode(repo.getObjectIdOrFail(ref));
		addCommitMappings(traversalState, src, dst, toAncestor, revision);
		return traversalState;
	}

	private void addCommitMappings(TraversalState traversalState,
	                               SvnRemoteId fromSvnRemote, SvnRemoteId toSvnRemote,
	                               Ancestor toAncestor, long revision){
		BranchInfo fromBranch = repo.getSvnConfig().getRemote(fromSvnRemote);
		BranchInfo toBranch = getMainRepository().getSvnConfig().getRemote(toSvnRemote);
		BranchRef fromRef = repo.getBranchRef(fromBranch);
		BranchRef toRef = getMainRepository().getBranchRef(toBranch);
		PropertyName toRemoteRef = toAncestor.getRef();
		// Both sides use the same ref name.
		PropertyName fromRemoteRef = toRemoteRef;

		HistoryIndex fromIndex = repo.getObjectCreator();
		HistoryIndex toIndex = getMainRepository().getObjectCreator();

		// Covers every revision from 0 to Long.MAX_VALUE on both ends.
		RevisionRange range1 = new RevisionRange(0, PathMode.INCLUDING,
				Long.MAX_VALUE, PathMode.INCLUDING, Long.MAX_VALUE);
		final List<RevisionLocation> from = fromIndex.listRevisions(fromRef.getPath(), fromRemoteRef.getName(), range1);


		RevisionRange range2 = new RevisionRange(0, PathMode.INCLUDING,
				Long.MAX_VALUE, PathMode.INCLUDING, Long.MAX_VALUE);
		final List<RevisionLocation> to = toIndex.listRevisions(toRef.getPath(), toRemoteRef.getName(), range2);
		mapCommitsByRevision(traversalState, from, to);
	}

	private void mapCommitsByRevision(TraversalState traversalState,
	                                  List<RevisionLocation> from, List<RevisionLocation> to) {
		// Nested scan over both lists: each source commit is paired with every target commit that
		// has the same SVN revision.
		final List<Revision> remove = new ArrayList<>();
		for (RevisionLocation masterCommit : from) {
			long masterRev = masterCommit.getRevision();
			for (RevisionLocation detachedCommit : to) {
				if (detachedCommit.getRevision() == masterRev) {
					final Revision revision = masterCommit.getTarget();
					// Deletion is deferred until every match has been moved, because one source
					// commit can match several target entries with the same revision.
					traversalState.moveNode(revision, detachedCommit.getTarget());
					remove.add(revision);
				}
			}
		}
		for (Revision rev : remove)
			traversalState.deleteNode(rev);
	}

	private void joinRevisionMappings(SvnRemoteId fromSvnRemote, SvnRemoteId toSvnRemote, TraversalState traversalState) {
		
		BranchInfo fromBranch = repo.getSvnConfig().getRemote(fromSvnRemote);
		BranchInfo toBranch = getMainRepository().getSvnConfig().getRemote(toSvnRemote);

		RefFilter allowedRefs = toBranch.getRefFilter();
		BranchRef branchRef = repo.getBranchRef(fromBranch);

		for (PropertyName ref : getMainRepository().listMatchingFiles()) {
			if (allowedRefs.find(ref) == null)
				continue;
			PropertyName remoteRef = ref;
			String path = branchRef.getPath();
			// This range only probes whether any mapping exists for the ref on each side.
			RevisionRange range = new RevisionRange(0, PathMode.INCLUDING, Long.MAX_VALUE, PathMode.EXCLUDING, 1);
			HistoryIndex fromIndex = repo.getObjectCreator();
			HistoryIndex toIndex = getMainRepository().getObjectCreator();

			boolean detached = fromIndex.listRevisions(path, remoteRef.getName(), range).size() > 0;
			boolean master = toIndex.listRevisions(path, ref.getName(), range).size() > 0;

			if (!master && !detached)
				continue;

			if (master) {
				RevisionRange full = new RevisionRange(0, PathMode.INCLUDING, Long.MAX_VALUE, PathMode.EXCLUDING, -1);
				// Detached mappings must be read before clearRef below, otherwise they would be
				// lost before being re-added.
				final List<RevisionLocation> detachedRevisions =
						fromIndex.listRevisions(path, remoteRef.getName(), full);
				final List<RevisionLocation> masterRevisions =
						toIndex.listRevisions(path, ref.getName(), full);

				// The detached mapping is rebuilt: main repository entries first, then detached
				// entries with commits rewritten by the traversal.
				fromIndex.clearRef(path, remoteRef.getName());
				for (RevisionLocation commit : masterRevisions) {
					fromIndex.putRevision(path, remoteRef.getName(), commit.getRevision(), commit.getTarget());
				}

				for (RevisionLocation detachedCommit : detachedRevisions) {
					final Revision revision = traversalState.addNode(detachedCommit.getTarget());
					// addNode returning null keeps the original detached commit.
					Revision commit = revision != null ? revision : detachedCommit.getTarget();
					fromIndex.putRevision(path, remoteRef.getName(), detachedCommit.getRevision(), commit);
				}

				// The main repository loses this mapping once it has been copied into the detached
				// index.
				toIndex.clearRef(path, ref.getName());

			} else {
				// Only the detached side has mappings, so they are dropped.
				fromIndex.clearRef(path, remoteRef.getName());
			}
		}
	}

	private void moveLogFiles(SvnRemoteId fromSvnRemote, SvnRemoteId toSvnRemote,
	                          Ancestor fromAncestor) {
		
		RefFilter allowedRefs = getMainRepository().getSvnConfig().getRemote(toSvnRemote).getRefFilter();
		Collection<PropertyName> refs = getMainRepository().listMatchingFiles();

		GitLocation detachedLocation = repo.getLocation();
		GitLocation backgroundLocation = getMainRepository().getLocation();

		for (PropertyName ref : refs) {
			if (allowedRefs.find(ref) == null)
				continue;
			PropertyName detachedRef = ref;

			File detachedLog = detachedLocation.fileFor(detachedRef);
			File backgroundLog = backgroundLocation.fileFor(ref);

			// With no main repository log to move, a stale detached log is deleted rather than
			// kept.
			if (backgroundLog == null || !backgroundLog.exists() || detachedLog == null) {
				if (detachedLog != null && detachedLog.exists()) {
					detachedLog.delete();
				}
				continue;
			}
			FileUtils.ensureDirectory(detachedLog.getParentFile());
			FileUtils.move(backgroundLog, detachedLog);
			backgroundLog.delete();
		}
	}

	private void joinReferences(SvnRemoteId fromRemote, Ancestor ancestor, SvnRemoteId toSvnRemote) {
		RefFilter allowedRefs = getMainRepository().getSvnConfig().getRemote(toSvnRemote).getRefFilter();
		Collection<PropertyName> refs = getMainRepository().listRefNames();
		for (PropertyName ref : refs) {
			if (allowedRefs.find(ref) == null)
				continue;
			PropertyName detachedRef = ref;

			if (detachedRef.equals(ancestor.getRef())) {
				// The ancestor's ref keeps its rewritten value here; other refs are first copied
				// from the main repository.
				RefUpdateOp.updateRef2(getMainRepository(), detachedRef);
			} else {
				final NodeContent rev = getMainRepository().resolveRevision(detachedRef);
				RefUpdateOp.setRevision(repo, detachedRef, rev);
				RefUpdateOp.updateRef2(getMainRepository(), detachedRef);
			}
		}
		// Reopened so later steps see the updated refs.
		repo.reopen();
		getMainRepository().reopen();
	}

	private void deleteRepository(MibeLioRepository background) {
		final File location = background.getLocation().getPath();
		// The location is read before closing, and the repository is closed before its files are
		// deleted.
		background.close();
		FileUtils.deleteRecursively(location);
	}

	private MibeLioRepository getMainRepository() {
		// Created lazily and cached, from this repository's location directory.
		if (this.mainRepository == null) {
			File file = repo.getLocation().getDirectory();
			mainRepository = repo.withDirectory(file);
		}
		return this.mainRepository;
	}

	private void logTreeWithTitle(String title, TreeSnapshot treeSnapshot, MibeLioRepository repository)
	{
		AppLogger.getInstance().info(title);
		printTreeEntries(treeSnapshot, "", repository);
	}

	private void printTreeEntries(TreeSnapshot tree, String indent, MibeLioRepository repository)
	{
			AppLogger.getInstance().info(indent + tree.getName() + "  " + tree.getId());

			for (TreeEntry node : tree)
			{
				if (node.getType() == NodeType.TREE)
				{
					TreeSnapshot subTree = (TreeSnapshot) node;
					try
					{
						// Subtrees are loaded on demand while printing; a load failure becomes a
						// CloneMismatchException with no message.
						subTree.load(repository, subTree.getId(), false);
					}
					catch (AppException ex)
					{
						throw new CloneMismatchException();
					}

					// Each level indents by two more spaces.
					printTreeEntries(subTree, indent + "  ", repository);
				}
				else
				{
					try
					{
						AppLogger.getInstance().info(indent + "  "
								+ node.getName() + " " + node.getId() + " " + node.getType() + " ");
					}
					catch (AppException e)
					{
						throw new CloneMismatchException();
					}
				}
			}
		}

}
