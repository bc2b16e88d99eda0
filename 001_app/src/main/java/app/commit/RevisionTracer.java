/*
 * Scans repository history to answer two questions. The first is whether a log stream holds
 * entries whose changed paths a RefFilter accepts or relates to its targets, and at which revision
 * the last one falls. The second is at which revision a path's own history departs from the
 * history seen from a base URL. findLastChange drives a LogStream, tests each entry with
 * touchesLayout and passes every entry to reportCopies; isChangedInRange wraps it. findRevision
 * moves the SVNRepository to the base URL and leaves it there, so findCopyRevision moves it back
 * to the branch URL afterwards.
 */
package app.commit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import lombok.SneakyThrows;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNLogEntryPath;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.util.SVNPathUtil;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.wc.SVNRevision;

import app.mibelio.core.AppLogger;
import app.mibelio.core.BranchRef;
import app.mibelio.core.EditNode;
import app.mibelio.core.PathIndex;
import app.svn.commit.ChangeInfo;
import app.mibelio.core.ObjectCache;
import app.mibelio.core.PathUtil;
import app.mibelio.core.RefFilter;
import app.svn.git.bridge.core.log.LogIterator;
import app.svn.git.bridge.core.log.LogStream;
import app.mibelio.core.options.SvnOptions;
import app.mibelio.errors.AppException;

public class RevisionTracer {
	
	/**
	 * True when findLastChange finds at least one matching entry; it passes no TraceSink, so no
	 * copies are reported.
	 */
	public static boolean isChangedInRange(ObjectCache diffCache,
			SvnUrl tailUrl, long start, long end, long tailStart, SvnUrl baseUrl,
			long baseStart, long baseEnd, RefFilter filter) throws AppException {
		return findLastChange(diffCache, tailUrl, start, end, tailStart, baseUrl, baseStart, baseEnd, filter, null)
		        != -1;
	}

	/**
	 * Returns the revision of the last entry, in iteration order, that touchesLayout accepts, or
	 * -1 when none does. reportCopies runs on every entry whether it matches or not, so a
	 * copyListener sees copies from the whole stream.
	 */
	public static long findLastChange(ObjectCache diffCache,
			SvnUrl tailUrl, long start, long end, long tailStart, SvnUrl baseUrl,
			long baseStart, long baseEnd, RefFilter filter, TraceSink copyListener
	) throws AppException {
		LogStream changeProvider;
		try {
			// The relative path runs from baseUrl to tailUrl; when baseUrl is null, relativePathOf
			// measures from the repository root instead.
			changeProvider = new LogStream(
			        diffCache, end, tailStart, BranchRevision.of(tailUrl, start),
					tailUrl,
					"fake-uuid",
					relativePathOf(diffCache, baseUrl, tailUrl),
					baseStart,
					baseEnd,
					SvnOptions.DEFAULT,
					true);
		} catch (SVNException e) {
			throw AppException.wrap(e);
		}
		LogIterator changes = changeProvider.entries();
		long lastChange = -1;
		while (changes.hasNext()) {
			ChangeInfo entry = (ChangeInfo) changes.next();
			if (touchesLayout(entry, filter)) {
				lastChange = entry.getRevision();
			}
			reportCopies(filter, entry, copyListener);
		}
		return lastChange;
	}

	/**
	 * Delegates to findRevision for the branch URL against the root URL. The finally block always
	 * resets the repository to the branch URL, because findRevision leaves it pointing at the
	 * base.
	 */
	@SneakyThrows
	public static long findCopyRevision(BranchRef branchRef, long revision) {
		SVNRepository repo = branchRef.getRepository();
		try {
			return findRevision(repo, branchRef.getBranchUrl().getUrl(), revision, branchRef.getRootUrl().getUrl());
		} finally {
			try {
				repo.setLocation(branchRef.getBranchUrl().getUrl(), false);
			} catch (SVNException e) {
				throw AppException.wrap(e);
			}
		}
	}

	/**
	 * Returns the first revision where path's own history and the history seen from base part
	 * ways. It returns -1 when path equals base or when both lists stay in step to the end. A null
	 * base means the repository root, and an invalid pegRev means the latest revision.
	 */
	@SneakyThrows
	public static long findRevision(SVNRepository svnContext, SVNURL path, long pegRev,
			SVNURL base) {
		try {
			if (base == null) {
				base = svnContext.getRepositoryRoot(true);
			}
			if (base.equals(path)) {
				return -1;
			}
			String relativePath = SVNPathUtil.getRelativePath(base.toDecodedString(), path.toDecodedString());
			if (!SVNRevision.isValidRevisionNumber(pegRev)) {
				pegRev = svnContext.getLatestRevision();
			}
			
			// Logs the repository's current location from 0 to pegRev with changed paths and
			// strict node history. The oldest entry of this log sets the start of the base log
			// fetched below.
			Collection<SVNLogEntry> baseLog = svnContext.log(
					new String[]{""}, null, 0, pegRev, true, true);
			
			SVNLogEntry first = baseLog.iterator().next();
			// From here on the repository points at base, and it is not moved back inside this
			// method.
			svnContext.setLocation(base, false);
			Collection<SVNLogEntry> fullLog = svnContext.log(
					new String[]{""}, null, first.getRevision(), pegRev, true, true);
			Collection<SVNLogEntry> pathLog = new ArrayList<SVNLogEntry>(baseLog.size());
			
// Keeps the base-log revisions that concern relativePath: an exact match, or a change linked by
// either isDescendant check. A leading slash is stripped so that log paths compare with the
// relative path.
full:		for (SVNLogEntry entry: fullLog) {
				Map<?, ?> changedPaths = entry.getChangedPaths();
				if (changedPaths.size() == 0) {
					continue;
				}
				for (Map.Entry<?, ?> changedPathsItem: changedPaths.entrySet()) {
					String changedPath = (String) changedPathsItem.getKey();
					SVNLogEntryPath changeInfo = (SVNLogEntryPath) changedPathsItem.getValue();

					if (changedPath.startsWith("/")) {
						changedPath = changedPath.substring("/".length());
					}
					if (changedPath.equals(relativePath)) {
						pathLog.add(entry);
						continue full;
					}
					// For this check, only an add, replace or modify that carries a copy source
					// counts. A delete clears everything collected so far, and any other change
					// skips the revision.
					if (PathUtil.isDescendant(relativePath, changedPath, true)) {
						if ((changeInfo.getType() == SVNLogEntryPath.TYPE_ADDED 
								|| changeInfo.getType() == SVNLogEntryPath.TYPE_REPLACED 
								|| changeInfo.getType() == SVNLogEntryPath.TYPE_MODIFIED) && changeInfo.getCopyPath() != null) {
							pathLog.add(entry);
							continue full;
						}
						if (changeInfo.getType() == SVNLogEntryPath.TYPE_DELETED) {
							// A deleted parent discards the history collected so far
							pathLog.clear();
						}
						continue full;
					}
					if (PathUtil.isDescendant(changedPath, relativePath, true)) {
						pathLog.add(entry);
						continue full;
					}
				}
			}
			
			Collection<SVNLogEntry> baseWithoutDirs = new ArrayList<SVNLogEntry>();
			for (SVNLogEntry oldEntry: baseLog) {
				// Skip entries without any changed paths
				if (oldEntry.getChangedPaths().size() != 0) {
					baseWithoutDirs.add(oldEntry);
				}
			}

			// Walk both logs in revision order until the first revision present only in one of them
			long nearestRevision = -1;
			Iterator<SVNLogEntry> baseIterator = baseWithoutDirs.iterator();
			Iterator<SVNLogEntry> pathIterator = pathLog.iterator();
			boolean needBase = true;
			boolean needPath = true;
			boolean hasBase = false;
			boolean hasPath = false;
			SVNLogEntry baseEntry = null;
			SVNLogEntry pathEntry = null;
			for (;;) {
				if (needBase) {
					hasBase = baseIterator.hasNext();
					if (hasBase) {
						baseEntry = baseIterator.next();
					}
				}
				if (needPath) {
					hasPath = pathIterator.hasNext();
					if (hasPath) {
						pathEntry = pathIterator.next();
					}
				}
				if (!(hasBase || hasPath)) {
					break;
				}
				// An exhausted list reports -1, so once one list ends the other side's next
				// revision is returned; if both end together, the loop has already broken with -1.
				long baseRevision = hasBase ? baseEntry.getRevision() : -1;
				long pathRevision = hasPath ? pathEntry.getRevision() : -1;
				long possibleRevision;
				if (baseRevision == -1) {
					possibleRevision = pathRevision;
				} else if (pathRevision == -1) {
					possibleRevision = baseRevision;
				} else {
					// With baseWithoutDirs at 5, 8, 12 and pathLog at 5, 8, 10, revisions 5 and 8
					// advance both iterators; then min(12, 10) = 10 matches only pathRevision, so
					// 10 is returned.
					possibleRevision = Math.min(baseRevision, pathRevision);
				}
				// Only the side or sides equal to the minimum advance on the next pass; a side
				// left alone keeps its current entry and its has-flag.
				needBase = possibleRevision == baseRevision;
				needPath = possibleRevision == pathRevision;
				if (needBase && !needPath) {
					nearestRevision = possibleRevision;
					break;
				} else if (!needBase && needPath) {
					nearestRevision = possibleRevision;
					break;
				}
			}
			return nearestRevision;
		} catch (SVNException e) {
			throw AppException.wrap(e);
		}
	}

	@SneakyThrows
	private static String relativePathOf(ObjectCache cache, SvnUrl from, SvnUrl to) {
		SVNRepository tailRepository = cache.openRepository(to, true);
		try {
			SVNURL base = from == null ? tailRepository.getRepositoryRoot(true) : from.getUrl();
			return relativePathOf(SvnUrl.wrap(base), to);
		} catch (SVNException error) {
			throw AppException.wrap(error);
		}
	}

	private static String relativePathOf(SvnUrl base, SvnUrl url) {
		return SVNPathUtil.getRelativePath(
				base.toDecodedString(),
				url.toDecodedString());
	}
	
	/**
	 * Returns true at the first changed path that filter.find resolves, or that PathUtil.isRelated
	 * links to any target path. An entry with no changed paths yields false.
	 */
	public static boolean touchesLayout(ChangeInfo logEntry, RefFilter filter) {
		PathIndex changesTree = logEntry.getChanges();
		for (String path: changesTree.getPaths()) {
			AppLogger.get().debug("Checking path \"" + path + "\" for changes within layout");
			Object pathInfo = filter.find(path);
			if (pathInfo != null) {
				AppLogger.get().debug("It is inside the layout");
				return true;
			} else {
				AppLogger.get().debug("It is not inside the layout");
			}
			for (Ancestor target: filter.getTargets()) {
				AppLogger.get().debug("Checking path \"" + path + "\" for changes related to " + target);
				if (PathUtil.isRelated(target.getPath(), path, true)) {
					AppLogger.get().debug("The changes are related");
					return true;
				} else {
					AppLogger.get().debug("The changes are unrelated");
				}
			}
		}
		return false; 
	}
	
	/**
	 * Reports each changed path whose copy source filter.find resolves while the path itself does
	 * not resolve. With a null listener, nothing is scanned.
	 */
	protected static void reportCopies(RefFilter filter, ChangeInfo logEntry, TraceSink copyListener) {
		if (copyListener == null) {
			return;
		}
		PathIndex changesTree = logEntry.getChanges();
		for (String path: changesTree.getPaths()) {
			EditNode changeNode = changesTree.getNode(path);
			String copyPath = changeNode.getCopyPath();
			if (copyPath == null) {
				continue;
			}
			if (filter.find(copyPath) == null) {
				continue;
			}
			Object pathInfo = filter.find(path);
			if (pathInfo != null) {
				continue;
			}
			copyListener.onCopy(
					path, 
					logEntry.getRevision(), 
					copyPath, 
					changeNode.getCopyRevision());
		}
	}
}
