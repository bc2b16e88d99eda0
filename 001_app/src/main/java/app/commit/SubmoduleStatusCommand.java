/*
 * Loads the repository's svn submodule configuration into a PathFilters. It reads the working-tree
 * submodules file and the index entries for .gitsvnextmodules, grouped by merge stage. With
 * checkStatus on, each entry's child repository is opened and the entry is classified as
 * NOT_INITIALIZED, NO_HEAD, OK, SWITCHED or URL_MISMATCH by comparing the child's HEAD with the
 * commit for the configured svn revision. Otherwise, and whenever resolution fails, entries are
 * UNKNOWN. doRun then hands each active entry that matches the optional name or path filter to the
 * ReinitHandler.
 */
package app.commit;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.jgit.dircache.DirCache;
import org.eclipse.jgit.dircache.DirCacheEntry;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.Repository;

import app.mibelio.core.AppLogger;
import app.mibelio.core.BranchInfo;
import app.mibelio.core.BranchRef;
import app.mibelio.core.FileUtils;
import app.mibelio.core.MibeLioRepository;
import app.mibelio.core.LocalRepository;
import app.mibelio.core.RefFilter;
import app.mibelio.core.RemoteEntry;
import app.mibelio.core.SubmoduleEntry;
import app.mibelio.core.SubmoduleList;
import app.mibelio.core.SvnClientFactory;
import app.mibelio.errors.AppException;
import app.mibelio.errors.SvnRemoteException;

public class SubmoduleStatusCommand extends AbstractOperation
{
	/**
	 * Returns true only when all four values are non-null, both URLs share a location, and either
	 * ref filter matches the other. Trying matches both ways makes the result symmetric.
	 */
	public static boolean sameSubmodule(SvnUrl url, RefFilter refFilter,
	                                    SvnUrl target, RefFilter targetFilter)
	{
		if (refFilter == null || targetFilter == null)
			return false;
		if (target == null || url == null)
			return false;
		if (!SvnUrl.sameLocation(url, target))
			return false;
		return RefFilter.matches(url, refFilter, target, targetFilter) ||
		       RefFilter.matches(target, targetFilter, url, refFilter);
	}

	/**
	 * doRun calls reinit on this handler once for each matching active entry.
	 */
	private ReinitHandler listener = ReinitHandler.DEFAULT;

	// Settings
	private boolean checkStatus;

	/**
	 * Read only when getLocator first builds the locator, so changing this after the first URL
	 * resolution has no effect.
	 */
	private boolean useLocalUrl;
	/**
	 * Optional filters for doRun. Each setter clears the other, so at most one is set, as check
	 * asserts.
	 */
	private String submodulePath;
	private String submoduleName;

	// Output state

	private PathFilters status;

	// Lazily created
	private LocalRepository locator;

	public SubmoduleStatusCommand(MibeLioRepository repo)
	{
		super(repo);
		this.checkStatus = false;
		this.submoduleName = null;
		this.submodulePath = null;
	}

	@Override
	protected void doRun(Monitor monitor)
	{
		// Each run replaces status. Before the first run, getStatus returns PathFilters.EMPTY
		// rather than null.
		status = loadStatus(repo);

		boolean found = false;
		List<? extends ChangeNode> active = status.getActiveList();
		for (ChangeNode change : active)
		{
			SubmoduleEntry submodule = change.getEntry();
			if (matchesEntry(submodule))
			{
				found = true;
				listener.reinit(change, submodule, change.getActualUrl());
			}
		}
		// An empty active list produces no warning even when a filter is set.
		if (!active.isEmpty() && !found)
		{
			if (submoduleName != null)
				AppLogger.get().warn("Couldn't find svn submodule named \"" + submoduleName + "\"");
			if (submodulePath != null)
				AppLogger.get().warn("Couldn't find svn submodule with path \"" + submodulePath + "\"");
		}
	}

	@Override
	protected void check()
	{
		AppLogger.check(submoduleName == null || submodulePath == null);
	}

	public void setListener(ReinitHandler listener)
	{
		this.listener = listener;
	}

	public void setCheckStatus(boolean checkStatus)
	{
		this.checkStatus = checkStatus;
	}

	public void setUseLocalUrl(boolean useLocalUrl)
	{
		this.useLocalUrl = useLocalUrl;
	}

	public void setSubmoduleName(String submoduleName)
	{
		this.submoduleName = submoduleName;
		this.submodulePath = null;
	}

	public void setSubmodulePath(String submodulePath)
	{
		this.submodulePath = submodulePath;
		this.submoduleName = null;
	}

	public PathFilters getStatus()
	{
		return status == null ? PathFilters.EMPTY : status;
	}

	public boolean matchesEntry(SubmoduleEntry entry)
	{
		// With no filter every entry matches. When a name is set, the path is not consulted.
		if (submoduleName == null && submodulePath == null)
			return true;
		if (submoduleName != null)
			return submoduleName.equals(entry.getName());
		if (submodulePath != null)
			return submodulePath.equals(entry.getPath());
		return false;
	}

	private PathFilters loadStatus(MibeLioRepository repo)
	{
		File file = repo.getLocation().getSubmodulesFile();

		boolean isTracked = file.isFile();
		boolean currentHasConflicts;
		List<ChangeNode> current;
		if (!isTracked)
		{
			// A missing file is recorded exactly like a conflicted one: the conflict flag is set
			// and there is no current list.
			currentHasConflicts = true;
			current = null;
		}
		else
		{
			byte[] currentContents = FileUtils.readBytes(file);
			currentHasConflicts = hasConflictMarkers(currentContents);
			current = currentHasConflicts ? null : parseSubmodules(currentContents);
		}

		List<ChangeNode> baseIndex = null;
		List<ChangeNode> oursIndex = null;
		List<ChangeNode> yoursIndex = null;
		List<ChangeNode> resolvedIndex = null;

		// JGit stage numbers map to slots here: 0 is resolved, 1 is the common base, 2 is ours and
		// 3 is theirs. A slot stays null when its stage is absent or its blob fails to parse.
		for (DirCacheEntry entry : readIndexEntries(repo))
		{
			List<ChangeNode> submodules = loadSubmodulesFromBlob(repo, entry);
			switch (entry.getStage())
			{
				case DirCacheEntry.STAGE_0:
					resolvedIndex = submodules;
					break;
				case DirCacheEntry.STAGE_1:
					baseIndex = submodules;
					break;
				case DirCacheEntry.STAGE_2:
					oursIndex = submodules;
					break;
				case DirCacheEntry.STAGE_3:
					yoursIndex = submodules;
					break;
				default:
					AppLogger.get().warn("Unknown index stage " + entry.getStage() + " for entry " + entry.getPathString() +
							" for repository at " + repo.getLocation().getRoot());
					break;
			}
		}

		return new PathFilters(currentHasConflicts,
		                                current,
		                                resolvedIndex, baseIndex, oursIndex, yoursIndex);
	}

	private boolean hasConflictMarkers(final byte[] currentContents)
	{
		// Any line starting with seven <, > or = characters marks the content as conflicted, and
		// reading stops at the first such line. Bytes are decoded with the platform's default
		// charset.
		boolean currentHasConflicts = false;
		final BufferedReader reader = new BufferedReader(
				new InputStreamReader(new ByteArrayInputStream(currentContents)));
		try
		{
			String line;
			while ((line = reader.readLine()) != null)
			{
				if (line.startsWith("<<<<<<<") ||
						line.startsWith(">>>>>>>") ||
						line.startsWith("======="))
				{
					currentHasConflicts = true;
					break;
				}
			}
		}
		catch (IOException ex)
		{
			throw new SvnRemoteException(ex);
		}
		finally
		{
			FileUtils.closeQuietly(reader);
		}
		return currentHasConflicts;
	}

	private List<ChangeNode> loadSubmodulesFromBlob(MibeLioRepository repo, DirCacheEntry entry)
	{
		final Revision blob = AppLogger.requireNonNull(Revision.wrapNonZero(entry.getObjectId()));
		byte[] contents = repo.readBlob(blob);
		List<ChangeNode> submodules;
		try
		{
			submodules = parseSubmodules(contents);
		}
		catch (AppException ex)
		{
			// A parse failure in one stage's blob is logged and yields null for that stage instead
			// of aborting the whole load.
			AppLogger.get().error("Unable to load submodules from the blob " + blob +
					" for repository at " + repo.getLocation().getRoot(), ex);
			submodules = null;
		}
		return submodules;
	}

	private List<DirCacheEntry> readIndexEntries(MibeLioRepository repo)
	{
		final Repository git = repo.getRepository();
		// A bare repository has no index, so no stages are reported.
		if (repo.isBare())
			return Collections.emptyList();

		final DirCache index;
		try
		{
			index = DirCache.read(git.getIndexFile(), git.getFS());
		}
		catch (final IOException e)
		{
			AppLogger.get().error("Unable to load submodules from the index for repository at " +
					repo.getLocation().getRoot(), e);
			return Collections.emptyList();
		}

		// findEntry returns the first entry for the path, or a negative value if there is none.
		// nextEntry returns the index just past its last stage. For example, stages 1 to 3 at
		// positions 10 to 12 give lastIdx 13 and three entries.
		final int firstIdx = index.findEntry(".gitsvnextmodules");
		if (firstIdx < 0)
			return Collections.emptyList();
		final int lastIdx = index.nextEntry(firstIdx);
		final List<DirCacheEntry> run = new ArrayList<DirCacheEntry>(lastIdx - firstIdx);
		for (int i = firstIdx; i < lastIdx; i++)
		{
			final DirCacheEntry entry = index.getEntry(i);
			// Only regular and executable files are read as blobs. Any other mode for this path is
			// warned about and skipped.
			if ((FileMode.REGULAR_FILE.equals(entry.getFileMode()) ||
			     FileMode.EXECUTABLE_FILE.equals(entry.getFileMode())))
			{
				run.add(entry);
			}
			else
			{
				AppLogger.get().warn("Index contains a record of .gitsvnextmodules" +
				                " with mode " + entry.getFileMode().toString() + ", skipping");
			}
		}

		return run;
	}

	private List<ChangeNode> parseSubmodules(final byte[] contents)
	{
		final SubmoduleList builder = new SubmoduleList();
		builder.parse(contents, repo.getPathMapping());
		return toSubmoduleList(builder);
	}

	private List<ChangeNode> toSubmoduleList(SubmoduleList builder)
	{
		final List<ChangeNode> list = new ArrayList<ChangeNode>();
		for (final SubmoduleEntry entry : builder)
			list.add(toSubmodule(entry));
		return list;
	}

	private ChangeNode toSubmodule(SubmoduleEntry entry)
	{
		SvnUrl oldActualUrl;
		try
		{
			// openUrl turns SvnRemoteException into a null URL. Any other AppException leaves the
			// node UNKNOWN with no URL.
			oldActualUrl = openUrl(entry);
		}
		catch (AppException e)
		{
			return new ChangeNode(
					WorkingCopyStatus.UNKNOWN, entry, null, null, null, false, false);
		}
		// Without checkStatus, child repositories are never opened and no commits are looked up.
		if (!checkStatus)
			return new ChangeNode(
					WorkingCopyStatus.UNKNOWN, entry, oldActualUrl, null, null, false, false);

		try
		{
			return checkSubmoduleStatus(entry, oldActualUrl);
		}
		catch (AppException e)
		{
			// Status errors are logged and downgraded to UNKNOWN, and the resolved URL is kept.
			AppLogger.get().error("An error occured while checking status of svn submodule \"" +
					entry.getName() + "\" at " + entry.getPath(), e);
		}
		return new ChangeNode(
				WorkingCopyStatus.UNKNOWN, entry, oldActualUrl, null, null, false, false);
	}

	private ChangeNode checkSubmoduleStatus(SubmoduleEntry submodule,
	                                              SvnUrl actualUrl)
	{
		final File dir = repo.getLocation().toFile(
				repo.getPathMapping().toLocalPath(submodule.getPath()));
		final boolean isIgnore = submodule.isIgnored();
		if (dir == null)
		{
			AppLogger.get().warn("Attepting to access to path " + submodule.getPath() + ", " +
					"status is set to \"not initialized\"");
			return new ChangeNode(
					WorkingCopyStatus.NOT_INITIALIZED, submodule, actualUrl, null, null, isIgnore, false);
		}

		// The child is closed in the finally block on every return path.
		final MibeLioRepository child = repo.withDirectory(dir);
		try
		{
			if (!child.exists())
			{
				return new ChangeNode(
						WorkingCopyStatus.NOT_INITIALIZED, submodule, actualUrl, null, null, isIgnore, false);
			}

			// The child has no branch for the entry's branch type, so it is treated as not set up.
			final BranchInfo repoBranch = child.getSvnConfig().getBranch(submodule.getBranch());
			if (repoBranch == null)
			{
				return new ChangeNode(
						WorkingCopyStatus.NOT_INITIALIZED, submodule, actualUrl, null, null, isIgnore, false);
			}

			final Revision head = child.getObjectId(RefName.HEAD);
			final Revision remote = findRemoteCommit(child, submodule);
			final boolean layoutAvail = child.matchesMapping(repoBranch.getLocation());

			// Classification works in order. No HEAD gives NO_HEAD, and a HEAD equal to the
			// recorded commit gives OK. Otherwise a null URL gives URL_MISMATCH, a location that
			// sameSubmodule accepts gives SWITCHED, and anything else gives URL_MISMATCH.
			if (head == null)
			{
				return new ChangeNode(
						WorkingCopyStatus.NO_HEAD, submodule, actualUrl, null, remote, isIgnore, layoutAvail);
			}
			else if (head.equals(remote))
			{
				return new ChangeNode(
						WorkingCopyStatus.OK, submodule, actualUrl, head, remote, isIgnore, layoutAvail);
			}
			else
			{
				if (actualUrl == null)
				{
					return new ChangeNode(
							WorkingCopyStatus.URL_MISMATCH, submodule, actualUrl, head, remote, isIgnore, layoutAvail);
				}
				else if (sameSubmodule(actualUrl, submodule.getRefFilter(),
						repoBranch.getSvnUrl(), repoBranch.getRefFilter()))
				{
					return new ChangeNode(
							WorkingCopyStatus.SWITCHED, submodule, actualUrl, head, remote, isIgnore, layoutAvail);
				}
				else
				{
					return new ChangeNode(
							WorkingCopyStatus.URL_MISMATCH, submodule, actualUrl, head, remote, isIgnore, layoutAvail);
				}
			}
		}
		finally
		{
			child.close();
		}
	}

	private SvnUrl openUrl(SubmoduleEntry submodule)
	{
		final SvnClientFactory factory = submodule.getClientFactory();
		try
		{
			return factory.resolve(getLocator(), submodule.getUrl());
		}
		catch (SvnRemoteException ex)
		{
			return null;
		}
	}

	private LocalRepository getLocator()
	{
		if (locator == null)
			locator = new LocalRepository(repo, useLocalUrl);
		return locator;
	}

	private Revision findRemoteCommit(MibeLioRepository child, SubmoduleEntry submodule)
	{
		final SvnUrl svnUrl = resolveUrl(submodule);
		if (svnUrl == null)
			return null;

		final TransportType branchType = submodule.getBranch();
		final BranchInfo branch = child.getSvnConfig().getBranch(branchType);
		if (branch == null)
			return null;
		final BranchRef ourRef = child.branchRef(branch);
		final long maxTarget = ourRef.getLastRevision();
		// A branch ref with no fetched revision (0 or less) has no commit to compare against.
		if (maxTarget <= 0)
			return null;

		final long baseRev;
		// -1 means follow the latest fetched revision. For example, with 120 fetched, entry
		// revision 100 gives 100, 150 gives null because it is not fetched yet, and -1 gives 120.
		if (submodule.getRevision() == -1)
		{
			baseRev = maxTarget;
		}
		else
		{
			if (maxTarget >= submodule.getRevision())
				baseRev = submodule.getRevision();
			else
				return null;
		}

		return resolveCommit(child, ourRef, svnUrl, baseRev);
	}

	private SvnUrl resolveUrl(SubmoduleEntry submodule)
	{
		final SvnClientFactory factory = submodule.getClientFactory();
		final String rawUrl = submodule.getUrl();
		final SvnUrl baseUrl = factory.resolve(getLocator(), rawUrl);
		// The resolved base URL is extended with the entry's subdirectory, so the remote is looked
		// up at that subdirectory.
		return baseUrl.appendPath(submodule.getSubdirectory().getPath());
	}

	private Revision resolveCommit(MibeLioRepository child, BranchRef ourRef,
	                                 SvnUrl svnUrl, long baseRev)
	{
		// No remote entry for this URL, or a lookup that throws, gives a null commit instead of an
		// error.
		final RemoteEntry remote = child.findEntry(svnUrl);
		if (remote == null)
			return null;

		try
		{
			return ourRef.getLookup(remote.getAncestor().getRef()).findAt(baseRev);
		}
		catch (AppException e)
		{
			return null;
		}
	}
}
