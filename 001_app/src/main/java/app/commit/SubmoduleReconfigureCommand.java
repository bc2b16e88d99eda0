/*
 * Rewrites the repository's svn submodules file. It first runs a status pass with status checking
 * on, then either appends a new entry (createNew) or rewrites the entries matching oldName or
 * oldPath, and writes the whole list back. A matched entry gets any non-null new name, URL and
 * path laid over it. Its working copy status then decides what happens: OK keeps the entry,
 * uninitialized or headless submodules throw, and switched or URL-mismatched ones are opened so
 * their branch, revision, ref filter and client factory can be derived again. If nothing matches,
 * the file is not written.
 */
package app.commit;

import java.io.File;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import app.mibelio.core.AppLogger;
import app.mibelio.core.BranchInfo;
import app.mibelio.core.MibeLioRepository;
import app.mibelio.core.LocalRepository;
import app.mibelio.core.RefFilter;
import app.mibelio.core.SubmoduleEntry;
import app.mibelio.core.SubmoduleList;
import app.mibelio.core.SvnClientFactory;
import app.mibelio.core.SyncOperation;
import app.mibelio.errors.AppException;
import app.mibelio.errors.SvnRemoteException;

public class SubmoduleReconfigureCommand extends AbstractOperation
{
	/**
	 * oldName and oldPath select the entry to rewrite, and each setter clears the other, so at
	 * most one is ever set.
	 */
	private String oldName;
	private String oldPath;
	private String newUrl;
	private String newName;
	private String newPath;
	/**
	 * When true, doRun appends an entry built from newUrl, newName and newPath instead of
	 * rewriting a matched one, and applyTarget always gives it a fresh client factory.
	 */
	private boolean createNew;

	/**
	 * Built on first use by getLocator with local URLs enabled, then reused for every later client
	 * factory.
	 */
	private LocalRepository locator;

	public SubmoduleReconfigureCommand(MibeLioRepository repo)
	{
		super(repo);
	}

	@Override
	protected void doRun(Monitor monitor)
	{
		// The status pass runs with checkStatus on, so each node carries the computed
		// WorkingCopyStatus that applyStatus switches on.
		final List<? extends ChangeNode> nodes = loadNodes(monitor);
		final SubmoduleList submodules = collectSubmodules(nodes);

		// A null list means updateMatching found no match, and the submodules file is left as it
		// was.
		if (submodules != null)
			saveSubmodules(submodules);
	}

	@Override
	protected void check()
	{
		// This holds after any setter sequence, because setOldName and setOldPath each null the
		// other field.
		AppLogger.check(oldName == null || oldPath == null);
	}

	@Override
	protected void init()
	{
		// Through setOldName, this also clears oldPath. newUrl and newPath keep whatever values
		// they already had.
		setOldName(null);

		setCreateNew(false);
		setNewName(null);
	}

	public void setOldName(String oldName)
	{
		this.oldName = oldName;
		this.oldPath = null;
	}

	public void setOldPath(String oldPath)
	{
		this.oldPath = oldPath;
		this.oldName = null;
	}

	public void setNewUrl(String newUrl)
	{
		this.newUrl = newUrl;
	}

	public void setCreateNew(boolean createNew)
	{
		this.createNew = createNew;
	}

	public void setNewName(String newName)
	{
		this.newName = newName;
	}

	public void setNewPath(String newPath)
	{
		this.newPath = newPath;
	}

	private SubmoduleList collectSubmodules(List<? extends ChangeNode> nodes)
	{
		final SubmoduleList submodules;
		if (createNew)
			submodules = buildReplacement(nodes);
		else
			submodules = updateMatching(nodes);
		return submodules;
	}

	private void saveSubmodules(final SubmoduleList submodules)
	{
		// The list passed in holds every active entry, not only the changed one, so the whole file
		// is replaced.
		final File submodulesoutputFile = repo.getLocation().getSubmodulesFile();
		submodules.write(submodulesoutputFile, repo);
	}

	private List<? extends ChangeNode> loadNodes(Monitor monitor)
	{
		final SubmoduleStatusCommand command = runStatus(monitor);
		return command.getStatus().getActiveList();
	}

	private SubmoduleStatusCommand runStatus(Monitor monitor)
	{
		final SubmoduleStatusCommand command = new SubmoduleStatusCommand(repo);
		command.setCheckStatus(true);
		command.run(monitor);
		return command;
	}

	private SubmoduleList buildReplacement(final List<? extends ChangeNode> nodes)
	{
		// Throws if any existing node already has newName as its name or newPath as its path. A
		// null name or path never matches, so with both null the check passes.
		checkUnique(nodes, newName, newPath);
		// The UNKNOWN status is never consulted on this path, because applyTarget picks the client
		// factory from createNew before it looks at status.
		final SubmoduleEntry entry = newEntry(WorkingCopyStatus.UNKNOWN);
		return withEntry(nodes, entry);
	}

	private SubmoduleList withEntry(final List<? extends ChangeNode> nodes,
	                                       final SubmoduleEntry entry)
	{
		// Existing entries keep their current order, and the new entry is appended last.
		final SubmoduleList submodules = new SubmoduleList();
		for (ChangeNode node : nodes)
			submodules.add(node.getEntry());
		submodules.add(entry);
		return submodules;
	}

	private SubmoduleEntry newEntry(WorkingCopyStatus status)
	{
		// Only options that were set are copied onto the op, and the rest keep the defaults from
		// SyncOperation.create.
		final SyncOperation op = SyncOperation.create();

		if (newUrl != null)
			op.setUrl(newUrl);
		if (newPath != null)
			op.setPath(newPath);
		if (newName != null)
			op.setName(newName);

		// The child repository is opened at newPath, and newName is the name used in error
		// messages.
		return reconfigureSubmodule(op, status, newName, newPath);
	}

	private SubmoduleList updateMatching(final List<? extends ChangeNode> nodes)
	{
		final SubmoduleList submodules = new SubmoduleList();
		boolean found = false;
		for (final ChangeNode node : nodes)
		{
			// Every node whose name or path matches gets the same options, so more than one entry
			// can change in one run.
			if (matchesNode(node, this.oldName, this.oldPath))
			{
				found = true;
				// updateNode throws for NOT_INITIALIZED or NO_HEAD nodes, which aborts the run
				// before anything is written.
				submodules.add(updateNode(node));
			}
			else
			{
				submodules.add(node.getEntry());
			}
		}
		if (!found)
		{
			AppLogger.get().info("Couldn't find a submodule to reconfigure");
			return null;
		}
		else
		{
			return submodules;
		}
	}

	private SubmoduleEntry updateNode(final ChangeNode node)
	{
		final SubmoduleEntry entry = node.getEntry();
		// The op starts from the entry's current settings, and only non-null options are laid over
		// it.
		final SyncOperation op = applyOptions(SyncOperation.from(entry));
		// The entry's existing name and path are passed here, so the child directory opened is the
		// current one even when newPath moves the entry.
		final SyncOperation result = applyStatus(node.getStatus(), op, entry.getName(), entry.getPath());
		return result.build();
	}

	private SyncOperation applyOptions(final SyncOperation op)
	{
		if (newName != null)
			op.setName(newName);
		if (newUrl != null)
			op.setUrl(newUrl);
		if (newPath != null)
			op.setPath(newPath);
		return op;
	}

	private SyncOperation applyStatus(WorkingCopyStatus status,
	                                         final SyncOperation op,
	                                         String remoteName, String remotePath)
	{
		switch (status)
		{
			case OK:
				break;
			case NOT_INITIALIZED:
				throw new AppException("Cannot update svn submodule " +
						"\"" + remoteName + "\": it is not initialized");
			case NO_HEAD:
				throw new AppException("Cannot update svn submodule " +
						"\"" + remoteName + "\": it has no HEAD commit");
			case SWITCHED:
			case URL_MISMATCH:
				AppLogger.get().info("Altering svn submodule \"" + remoteName + "\" configuration");
				// The returned entry is dropped because reconfigureSubmodule fills op in place,
				// and updateNode builds the final entry from op.
				reconfigureSubmodule(op, status, remoteName, remotePath);
				break;
			// UNKNOWN has no handling of its own beyond a failed check and continues into the
			// default case.
			case UNKNOWN:
				AppLogger.check(false, "Status type " + status + " is not supported yet " +
						"in svn submodule reconfiguration");
				// falls through
			default:
				AppLogger.check(false, "Unknown status type " + status + " of svn submodule \"" + remoteName + "\"");
				break;
		}
		return op;
	}

	private SubmoduleEntry reconfigureSubmodule(final SyncOperation op,
	                                        final WorkingCopyStatus status,
	                                        final String remoteName, final String remotePath)
	{
		// The stored path is mapped to a local path and then to a File. A null File means the path
		// cannot be resolved inside the repository, so the entry is refused.
		final File dir = repo.getLocation().toFile(repo.getPathMapping().toLocalPath(remotePath));
		if (dir == null)
			throw new AppException("Attempting to access to " + remotePath + ", not updating such submodule");
		// The child is closed in the finally block even when the handler, attachRemote or
		// applyTarget throws.
		final MibeLioRepository child = MibeLioRepository.open(dir, null, repo.getSettings());
		try
		{
			// This one-element array lets the handler report through created[0] that it handled
			// the entry. The handler is also given this command, op and the child.
			final boolean[] created = new boolean[]{false};
			final HeadStatusCommand init = new HeadStatusCommand(child);
			init.setDetailed(true);
			init.setFetch(false);
			init.setHandler(new CallbackUpdateHandler(this, op, status, remoteName, child, created));
			init.run(Monitor.NONE);
			// If created[0] is still false after the run, op is filled from the child's single svn
			// remote instead.
			if (!created[0])
			{
				attachRemote(op, remoteName, child);
			}
			return op.build();
		}
		finally
		{
			child.close();
		}
	}

	private void attachRemote(final SyncOperation op, final String remoteName,
	                          final MibeLioRepository child) throws AppException
	{
		final Collection branches = child.getSvnConfig().getRemotes();
		// Exactly one remote is required: zero, two or more all throw, and the message gives the
		// count.
		if (branches.size() != 1)
		{
			throw new AppException("Cannot add repository at " +
					child.getLocation().getRoot() +
					" as a submodule: its has " + branches.size() + " svn remotes");
		}
		final Iterator iter = branches.iterator();
		AppLogger.check(iter.hasNext());
		final BranchInfo remote = (BranchInfo) iter.next();
		// The remote's default ref becomes the target, with zero unpushed commits, revision cap -1
		// and status NO_HEAD. In rewrite mode NO_HEAD passes the status check and leaves op's
		// client factory unchanged.
		applyTarget(op, WorkingCopyStatus.NO_HEAD, remote.getLocation(),
				0, remote.getRefFilter().getDefault(),
				-1,
				remoteName, child);
	}

	/**
	 * Both checks below throw before op is modified, so a rejected submodule leaves op exactly as
	 * it was passed in.
	 */
	final void applyTarget(SyncOperation op, WorkingCopyStatus status,
	                       TransportType svnBranch, long unpushedCommits,
	                       Ancestor targetCommit, long revCap,
	                       String remoteName, final MibeLioRepository child)
	{
		if (unpushedCommits != 0)
		{
			throw new AppException("Cannot update svn submodules configuration file: svn submodule \"" +
						remoteName + "\" has unpushed local commits");
		}
		if (targetCommit == null)
		{
			throw new AppException("Bad HEAD commit of the svn submodule \"" +
					remoteName + "\": git branch " + targetCommit + " contradict the repository layout");
		}

		// If the child has an svn root, a BranchInfo named "backup-remote" is built from its svn
		// metadata. Otherwise the branch comes from the child's svn config.
		final BranchInfo branch = resolveBranch(child, svnBranch);
		final RefFilter refFilter = branch.getRefFilter();

		op.setRevision(revCap);
		op.setBranch(svnBranch);
		op.setRefFilter(refFilter);

		// With an svn root, the detached branch recorded in the metadata replaces targetCommit,
		// and a missing record throws SvnRemoteException.
		final Ancestor resolvedCommit = resolveTarget(child, svnBranch, targetCommit);
		op.setGitBranch(resolvedCommit);

		// New entries always get a factory that combines the branch URL with the locator's URL.
		// Rewritten URL_MISMATCH entries get one from the branch URL alone. SWITCHED and NO_HEAD
		// entries keep the factory already on op.
		if (createNew)
		{
			op.setClientFactory(clientFor(branch));
		}
		else
		{
			if (status == WorkingCopyStatus.URL_MISMATCH)
				op.setClientFactory(detachedClient(branch));
			else
				AppLogger.check(status == WorkingCopyStatus.SWITCHED || status == WorkingCopyStatus.NO_HEAD);
		}
	}

	private BranchInfo resolveBranch(MibeLioRepository child, TransportType svnBranch)
	{
		return child.hasSvnRoot() ?
				new BranchInfo(child, svnBranch, child.getSvnMeta(), "backup-remote") :
				child.getSvnConfig().getBranch(svnBranch);
	}

	private Ancestor resolveTarget(
			MibeLioRepository child, TransportType svnBranch,
			Ancestor targetCommit) throws SvnRemoteException
	{
		if (child.hasSvnRoot())
		{
			final Ancestor detachedBranch = child.getSvnMeta().getDetachedBranch(svnBranch);
			if (detachedBranch == null)
			{
				throw new SvnRemoteException("Incorrect detached state of the repsoritory at " +
						"\"" + child.getLocation().getRoot() + "\": " +
						"no detachedBranch is specified in the config");
			}
			return detachedBranch;
		}
		else
		{
			return targetCommit;
		}
	}

	private SvnClientFactory clientFor(BranchInfo branch)
	{
		final SvnUrl fullUrl = getLocator().getUrl();
		return SvnClientFactory.create(branch.getSvnUrl(), fullUrl);
	}

	private SvnClientFactory detachedClient(BranchInfo branch)
	{
		return new SvnClientFactory(branch.getSvnUrl());
	}

	private LocalRepository getLocator()
	{
		if (locator == null)
			locator = new LocalRepository(repo, true);
		return locator;
	}

	private static void checkUnique(final List<? extends ChangeNode> nodes,
	                                String name, String path)
	{
		if (hasSubmodule(nodes, name, path))
			throw new AppException("Cannot create an svn submodule : a submodule with such name or path already exists");
	}

	private static boolean hasSubmodule(final List<? extends ChangeNode> nodes,
	                                    final String name, final String path)
	{
		return findSubmodule(nodes, name, path) != null;
	}

	private static ChangeNode findSubmodule(final List<? extends ChangeNode> nodes,
	                                              final String name, final String path)
	{
		for (final ChangeNode node : nodes)
		{
			if (matchesNode(node, name, path))
				return node;
		}
		return null;
	}

	private static boolean matchesNode(final ChangeNode node,
	                                         final String name, final String path)
	{
		final SubmoduleEntry submodule = node.getEntry();
		// Either half matching is enough. For example, name "a" with path null matches every entry
		// named "a", whatever its path.
		return (name != null && name.equals(submodule.getName())) ||
				(path != null && path.equals(submodule.getPath()));
	}
}
