/*
 * Updates SVN-backed submodules of a repository. When a working copy option is set, a run first
 * runs an info query and then takes the active submodules from a status check, keeping only the
 * one picked by name or path, or all of them when neither is set. Each updatable entry gets its
 * own repository opened on its directory. There its target ref and revision are resolved, then it
 * is updated or switched and optionally backed up, and it may be recursed into. The fetch
 * settings, the modified flag and a lazily built local repository are shared across all entries of
 * one run.
 */
package app.commit;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import lombok.SneakyThrows;

import org.tmatesoft.svn.core.internal.util.SVNPathUtil;

import app.mibelio.core.AppLogger;
import app.mibelio.core.BranchInfo;
import app.mibelio.core.BranchRef;
import app.mibelio.core.CommitLookup;
import app.mibelio.core.GitLocation;
import app.mibelio.core.MibeLioRepository;
import app.mibelio.core.LocalRepository;
import app.mibelio.core.SubmoduleEntry;
import app.mibelio.core.SvnClientFactory;
import app.mibelio.core.SvnRemoteConfig;
import app.mibelio.core.notify.ChangeNotifier;
import app.mibelio.errors.AppException;
import app.mibelio.errors.SvnRemoteException;

public class SubmoduleUpdater extends AbstractOperation
{
	private final SyncListener syncListener;
	private final ChangeNotifier notifier;
	private final boolean createBackup;
	private final boolean force;
	/**
	 * When this is null, doRun skips the info query.
	 */
	private Options workingCopy;
	/**
	 * switchToRemote hands this object to its operation and writes its target revision, while
	 * updateToRevision passes a copy.
	 */
	private FetchSettings revisionState;
	private boolean recursive;
	/**
	 * At most one of name and path is non-null, because each setter clears the other. When both
	 * are null, every active submodule is updated.
	 */
	private String submoduleName;
	private String submodulePath;
	private boolean allowSwitch;
	/**
	 * True once a backup switch ran here or in any nested updater.
	 */
	private boolean modified;
	private boolean allowSwitched;
	private LocalRepository lookup;
	
	public SubmoduleUpdater(MibeLioRepository repo, SyncListener syncListener, ChangeNotifier notifier, boolean createBackup, boolean force)
	{
		super(repo);
		this.syncListener = syncListener;
		this.notifier = notifier;
		this.createBackup = createBackup;
		this.force = force;
	}
	
	@Override
	protected void doRun(Monitor listener)
	{
		// The info query runs before the status listing, so the listing sees its results.
		if (this.hasWorkingCopy())
		{
			this.runInfoQuery(listener);
		}
		
		this.updateEntries(listener);
	}
	
	@Override
	protected void check()
	{
		AppLogger.checkNotNull(this.syncListener);
		// The setters already keep this, but a direct field write or a subclass could break it.
		AppLogger.check(this.submodulePath == null || this.submoduleName == null);
	}
	
	@Override
	protected void init()
	{
		// Default options mean the info query runs unless setWorkingCopy(null) is called.
		// setSubmoduleName(null) also clears the path filter.
		this.setWorkingCopy(Options.DEFAULT);
		this.setRecursive(false);
		this.setSubmoduleName(null);
		this.setAllowSwitch(false);
		this.revisionState = FetchSettings.create();
		this.setAllowSwitched(true);
	}
	
	public void setRecursive(boolean recursive)
	{
		this.recursive = recursive;
	}
	
	public void setSubmodulePath(String submodulePath)
	{
		this.submodulePath = submodulePath;
		this.submoduleName = null;
	}
	
	public void setSubmoduleName(String submoduleName)
	{
		this.submoduleName = submoduleName;
		this.submodulePath = null;
	}
	
	public void setAllowSwitch(boolean allowSwitch)
	{
		this.allowSwitch = allowSwitch;
	}
	
	public void setWorkingCopy(Options workingCopy)
	{
		this.workingCopy = workingCopy;
	}
	
	public FetchSettings getRevisionState()
	{
		return this.revisionState;
	}
	
	public void setRevisionState(FetchSettings revisionState)
	{
		this.revisionState = revisionState;
	}
	
	public boolean isModified()
	{
		return this.modified;
	}
	
	public void setAllowSwitched(boolean allowSwitched)
	{
		this.allowSwitched = allowSwitched;
	}
	
	private boolean isAllowSwitched()
	{
		return this.allowSwitched;
	}
	
	private SubmoduleStatusCommand createStatusOperation(Monitor listener)
	{
		SubmoduleStatusCommand operation = new SubmoduleStatusCommand(this.repo);
		// The command runs synchronously here, so its status is ready when it is returned.
		operation.setCheckStatus(true);
		operation.run(listener);
		return operation;
	}
	
	private List listSubmodules(Monitor listener)
	{
		return this.createStatusOperation(listener).getStatus().getActiveList();
	}
	
	private void updateEntries(Monitor listener)
	{
		Iterator iterator = this.listSubmodules(listener).iterator();
		
		while (iterator.hasNext())
		{
			// Elements of the active list are expected to be ChangeNode instances; anything else
			// fails the cast.
			ChangeNode record = (ChangeNode) iterator.next();
			
			if (this.needsUpdate(record))
			{
				this.updateSubmodule(record, listener);
			}
		}
	}
	
	private void updateSubmodule(ChangeNode record, Monitor listener)
	{
		SubmoduleEntry entry = record.getEntry();
		String name = entry.getName();
		
		// The status enum ordinal is translated through the StatusMapping table. Cases 1 to 3 only
		// log a warning, 4 to 6 do the update, and any other value warns with the status name.
		switch (StatusMapping.STATUS_ORDINALS[record.getStatus().ordinal()])
		{
			case 1:
				AppLogger.get().warn("Cannot update uninitialized svn submodule \"" + entry.getName() + "\"");
				break;
				
			case 2:
				AppLogger.get().warn("Cannot update svn submodule \"" + entry.getName() + "\": cannot determine its status");
				break;
				
			case 3:
				AppLogger.get().warn("Cannot update svn submodule \"" + entry.getName() + "\": it is initialized with wrong URL");
				break;
				
			case 4:
			case 5:
			case 6:
				this.updateWithSession(record, entry, listener);
				break;
				
			default:
				AppLogger.get().warn("Cannot update svn submodule \"" + name + "\": unsupported status " + record.getStatus());
		}
	}
	
	private void updateWithSession(ChangeNode record, SubmoduleEntry entry, Monitor listener)
	{
		// The session is opened outside the try, so a failure to open it leaves nothing to close.
		MibeLioRepository submoduleRepo = this.openSubmoduleSession(entry);
		
		try
		{
			this.performUpdate(record, entry, submoduleRepo, listener);
		}
		finally
		{
			// Closing in finally releases the submodule repository even when the update throws.
			submoduleRepo.close();
		}
	}
	
	@SneakyThrows
	private MibeLioRepository openSubmoduleSession(SubmoduleEntry entry)
	{
		GitLocation location = this.repo.getLocation();
		String path = entry.getPath();
		// The entry path is mapped to a local path and then to a file. A null file ends this
		// submodule's update with an AppException.
		File directory = location.toFile(this.repo.getPathMapping().toLocalPath(path));
		
		if (directory == null)
		{
			throw new AppException("Attempting to access to " + path + ", not updating such sumodule");
		}
		else
		{
			return this.repo.withDirectory(directory);
		}
	}
	
	private void performUpdate(ChangeNode record, SubmoduleEntry entry, MibeLioRepository submoduleRepo, Monitor listener)
	{
		// A switched submodule is skipped only when allowSwitched is false; it defaults to true in
		// init.
		if (record.getStatus() != WorkingCopyStatus.SWITCHED || this.isAllowSwitched())
		{
			SvnRemoteConfig config = submoduleRepo.getSvnConfig();
			TransportType transport = entry.getBranch();
			BranchInfo branch = config.getBranch(transport);
			// Null means the remote URL could not be resolved or does not lie under the branch
			// URL.
			Ancestor target = this.resolveRelativePath(entry, branch);
			
			if (target == null)
			{
				AppLogger.get().warn("Cannot update svn submodule \"" + entry.getName() + "\": it is initialized for another url (you should delete it and init/update svn submodule again)");
			}
			else
			{
				BranchRef branchRef = submoduleRepo.branchRef(branch);
				long revision = this.resolveRevision(entry, branchRef);
				// The update has to run before handleRevisionChange, which compares the
				// submodule's HEAD afterwards.
				this.updateRevision(record.getStatus(), entry, submoduleRepo, listener, transport, target, revision);
				this.handleRevisionChange(submoduleRepo, branchRef, entry, target, revision);
				// The message uses the entry's own revision, so an entry of -1 prints HEAD even
				// though the resolved revision was used.
				AppLogger.get().info("Successfully updated svn submodule \"" + entry.getName() + "\" to " + entry.getTargetRef() + (entry.getRevision() == -1L ? " HEAD" : " r" + entry.getRevision()));
				
				if (this.recursive)
				{
					this.updateNested(submoduleRepo, listener);
				}
			}
		}
	}
	
	private void updateNested(MibeLioRepository submoduleRepo, Monitor listener)
	{
		// Only the sync listener, notifier, backup, force and workingCopy come from the parent; no name or
		// path filter and no allowSwitch setting is copied here.
		SubmoduleUpdater nested = new SubmoduleUpdater(submoduleRepo, this.syncListener, this.notifier, this.createBackup, this.force);
		nested.workingCopy = this.workingCopy;
		nested.setRecursive(true);
		nested.run(listener);
		// OR-ing keeps the parent flag true if any nested level made a change.
		this.modified |= nested.modified;
	}
	
	private long resolveRevision(SubmoduleEntry entry, BranchRef branchRef)
	{
		long revision = entry.getRevision();
		
		// -1 stands for HEAD: use the branch's latest revision
		if (revision == -1L)
		{
			// For example, an entry revision of -1 with a branch whose last revision is 42
			// resolves to 42.
			revision = branchRef.getLastRevision();
		}
		
		return revision;
	}
	
	private void handleRevisionChange(MibeLioRepository submoduleRepo, BranchRef branchRef, SubmoduleEntry entry, Ancestor target, long revision)
	{
		CommitLookup commitLookup = branchRef.getLookup(target.getRef());
		// A negative revision gives a null expected commit. The equals check then fails, so
		// changed is true whenever HEAD exists.
		Revision expected = revision >= 0L ? commitLookup.findAt(revision) : null;
		Revision head = submoduleRepo.getObjectId(RefName.HEAD);
		// HEAD of the submodule no longer points at the expected revision
		boolean changed = head == null || !head.equals(expected);
		
		// The backup switch needs both createBackup and a HEAD that differs from the expected
		// commit.
		if (this.createBackup && changed)
		{
			this.reportLocalChange(submoduleRepo, entry, target);
		}
	}
	
	private void reportLocalChange(MibeLioRepository submoduleRepo, SubmoduleEntry entry, Ancestor target)
	{
		RevisionSwitcher operation = new RevisionSwitcher(submoduleRepo, this.syncListener);
		operation.setUseHead(true);
		// This passes the entry's own revision, possibly -1, not the resolved one.
		operation.resolveRevision(target, entry.getRevision());
		// Monitor.NONE keeps this backup switch's progress away from the caller's listener.
		operation.run(Monitor.NONE);
		this.modified = true;
	}
	
	private void updateRevision(WorkingCopyStatus status, SubmoduleEntry entry, MibeLioRepository submoduleRepo, Monitor listener, TransportType transport, Ancestor target, long revision)
	{
		// For example, with force off and status OK nothing runs. A submodule that has an SVN root
		// is never updated here.
		boolean shouldUpdate = (this.force || status != WorkingCopyStatus.OK) && !submoduleRepo.hasSvnRoot();
		
		if (shouldUpdate)
		{
			boolean noHead = status == WorkingCopyStatus.NO_HEAD;
			
			// A switch happens only for a NO_HEAD submodule whose mapping does not match the
			// transport, and only when allowSwitch is on. Every other case updates in place.
			if (this.allowSwitch && noHead && !submoduleRepo.matchesMapping(transport))
			{
				this.switchToRemote(submoduleRepo, transport, target, entry.getRevision(), revision, listener);
			}
			else
			{
				this.updateToRevision(submoduleRepo, transport, revision, listener);
			}
		}
	}
	
	private void switchToRemote(MibeLioRepository submoduleRepo, TransportType transport, Ancestor target, long commitId, long revision, Monitor listener)
	{
		SwitchOperation operation = new SwitchOperation(submoduleRepo, transport, target, commitId, false, true, true, this.syncListener);
		operation.setRevisionState(this.revisionState);
		// This writes into the same settings object the operation got, so the new target also
		// stays on this updater's revisionState. With force it is -1.
		this.revisionState.getSettings().setTargetRevision(this.force ? -1L : revision);
		operation.run(listener);
	}
	
	private void updateToRevision(MibeLioRepository submoduleRepo, TransportType transport, long revision, Monitor listener)
	{
		UpdateToRevisionOperation operation = new UpdateToRevisionOperation(submoduleRepo, transport, this.syncListener);
		operation.setFetchState(this.revisionState.copy());
		
		// With a matching mapping, the target and the minimal revision are the same; otherwise only
		// the target is set, and force makes it -1.
		if (submoduleRepo.matchesMapping(transport))
		{
			operation.setTargetRevision(revision);
			operation.setTargetMinimalRevision(revision);
		}
		else
		{
			// For example, revision 42 without a matching mapping sets target 42, or -1 when force
			// is on, and leaves the minimal revision unset.
			operation.setTargetRevision(this.force ? -1L : revision);
		}
		
		operation.run(listener);
	}
	
	private boolean needsUpdate(ChangeNode record)
	{
		SubmoduleEntry entry = record.getEntry();
		
		if (this.submodulePath == null && this.submoduleName == null)
		{
			return true;
		}
		else if (this.submodulePath != null)
		{
			// A path filter is checked before a name filter, though the setters keep only one set.
			return this.submodulePath.equals(entry.getPath());
		}
		else if (this.submoduleName != null)
		{
			return this.submoduleName.equals(entry.getName());
		}
		else
		{
			return false;
		}
	}
	
	private boolean hasWorkingCopy()
	{
		return this.workingCopy != null;
	}
	
	private void runInfoQuery(Monitor listener)
	{
		// The info query gets the same name or path filter as the update.
		SubmoduleInfoOperation operation = new SubmoduleInfoOperation(this.repo, this.workingCopy, this.notifier);
		
		if (this.submodulePath != null)
		{
			operation.setSubmodulePath(this.submodulePath);
		}
		
		if (this.submoduleName != null)
		{
			operation.setSubmoduleName(this.submoduleName);
		}
		
		operation.run(listener);
	}
	
	private Ancestor resolveRelativePath(SubmoduleEntry entry, BranchInfo branch)
	{
		SvnClientFactory clientFactory = entry.getClientFactory();
		SvnUrl branchUrl = branch.getSvnUrl();
		
		SvnUrl remoteUrl;
		try
		{
			// A resolve failure is not thrown. It returns null, which performUpdate reports as a
			// wrong-URL warning.
			remoteUrl = clientFactory.resolve(this.getLookup(), entry.getUrl());
		}
		catch (SvnRemoteException e)
		{
			return null;
		}
		
		SvnUrl submoduleUrl = remoteUrl.appendPath(entry.getSubdirectory().getPath(), false);
		AppLogger.checkNotNull(branchUrl);
		AppLogger.checkNotNull(submoduleUrl);
		
		// the submodule must live below the branch url
		if (!SVNPathUtil.isAncestor(branchUrl.getPath(), submoduleUrl.getPath()))
		{
			return null;
		}
		else
		{
			// For example, branch path /repo/trunk and submodule path /repo/trunk/lib/x give
			// "lib/x". The branch's ref filter then maps that to the target ancestor.
			String relativePath = SVNPathUtil.getRelativePath(branchUrl.getPath(), submoduleUrl.getPath());
			return branch.getRefFilter().resolve(relativePath);
		}
	}
	
	private LocalRepository getLookup()
	{
		// Built once per updater on first use. Nested updaters build their own for their
		// repository.
		if (this.lookup == null)
		{
			this.lookup = new LocalRepository(this.repo, true);
		}
		
		return this.lookup;
	}
}
