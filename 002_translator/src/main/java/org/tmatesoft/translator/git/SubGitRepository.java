/*
 * Ties a Git repository to its configured SVN counterpart: it supplies the config, sync, fetch and
 * push commands, keeps the SVN UUID in a file under the repository area, and tears the setup down
 * on uninstall. The UUID is read from the server only when that file is missing. The repository
 * identity is derived from the UUID, the SVN path below the repository root and the Git location's
 * URI. configureDav installs a DAV connection factory whose caching can be switched.
 */
package org.tmatesoft.translator.git;

import app.mibelio.errors.AppException;

import java.io.File;
import java.util.EnumSet;

import lombok.SneakyThrows;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.io.dav.DAVRepositoryFactory;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.translator.cli.ProgressMonitor;
import org.tmatesoft.translator.cli.StatusReporter;
import org.tmatesoft.translator.command.AbstractRepository;
import org.tmatesoft.translator.command.BaseCommand;
import org.tmatesoft.translator.command.RepositoryIdentity;
import org.tmatesoft.translator.command.RepositoryLock;
import org.tmatesoft.translator.command.SyncService;
import org.tmatesoft.translator.command.SyncStrategy;
import org.tmatesoft.translator.command.UninstallOption;
import org.tmatesoft.translator.config.GitRepositoryHandle;
import org.tmatesoft.translator.config.HandleLoader;
import org.tmatesoft.translator.daemon.DaemonController;
import org.tmatesoft.translator.util.ConfigContext;
import org.tmatesoft.translator.util.FileUtil;
import org.tmatesoft.translator.util.GitConfigException;
import org.tmatesoft.translator.util.TranslatorException;
import org.tmatesoft.translator.util.ValidationException;

public class SubGitRepository extends AbstractRepository {

	public static SubGitRepository open(File baseDir) {
		return create(GitRepository.fromDirectory(baseDir), ConfigContext.getDefault());
	}

	public static SubGitRepository create(GitRepository git, ConfigContext context) {
		return new SubGitRepository(git, context);
	}

	public SubGitRepository(GitRepository git, ConfigContext context) {
		super(context, git);
	}

	@Override
	public RepositoryConfig newConfig() {
		return new RepositoryConfig(this);
	}

	@Override
	public SyncService newSyncer() {
		return RepositorySync.create(this, getConfiguredHandle());
	}

	@Override
	protected void onInitialize() {
	}

	@Override
	@SneakyThrows
	public RepositoryIdentity computeIdentity() {

		GitRepositoryHandle repo = getHandle();

		SVNRepository svn = null;

		try {
			svn = openSvnRepository(repo);

			// writeUuid runs first so that readUuid finds the file. It does nothing when the file
			// already exists.
			writeUuid(svn);

			String uuid = readUuid();

			// For example, with root path /svn and handle path /svn/proj/trunk, dir is /proj/trunk
			// and the identity reads uuid;/proj/trunk;<uri>. The handle path must start with the
			// root path.
			String svnRootDir = svn.getRepositoryRoot(true).getPath();
			String svnSubdirDir = repo.getSvnUrl().getPath();
			String dir = svnSubdirDir.substring(svnRootDir.length());

			String url = repo.getGitLocation().toURI().toString();

			return RepositoryIdentity.of(uuid + ";" + dir + ";" + url);
		} 
		catch (SVNException e) {
			throw GitConfigException.wrap(e);
		} 
		catch (AppException e) {
			throw GitConfigException.wrap(e);
		} 
		finally {
			// The SVN session is closed on every path, including wrapped failures.
			if (svn != null) {
				svn.closeSession();
			}
		}
	}

	@Override
	public BaseCommand newFetcher() {
		return new GitSyncCommand(this);
	}

	@Override
	public BaseCommand newPusher() {
		return new GitRebuildCommand(this);
	}

	@SneakyThrows
	public void ensureUuid(GitRepositoryHandle repo) {
		File uuidFile = getArea().getUuidFile();

		// Checked before opening a session, so an existing file costs no server round trip.
		// writeUuid repeats the check because computeIdentity calls it directly.
		if (uuidFile.isFile()) {
			// we already have it
			return;
		}
		FileUtil.ensureDirectory(uuidFile.getParentFile());

		SVNRepository svnRepository = null;
		try {
			svnRepository = openSvnRepository(repo);

			writeUuid(svnRepository);
		} catch (SVNException e) {
			throw GitConfigException.wrap(e);
		} catch (AppException e) {
			throw GitConfigException.wrap(e);
		} finally {
			if (svnRepository != null) {
				svnRepository.closeSession();
			}
		}
	}

	private void writeUuid(SVNRepository svnRepository) throws SVNException
	{
		File uuidFile = getArea().getUuidFile();
		if (uuidFile.isFile()) {
			// we already have it
			return;
		}
		FileUtil.ensureDirectory(uuidFile.getParentFile());

		// getRepositoryUUID(true) asks the server. The bytes are encoded with the platform default
		// charset.
		String uuid = svnRepository.getRepositoryUUID(true);
		FileUtil.write(getArea().getUuidFile(), uuid.getBytes());
	}

	@Override
	public void uninstall(boolean all, ProgressMonitor monitor, StatusReporter stats, SyncStrategy locker) throws TranslatorException {
		// Null monitor and reporter are replaced with no-op instances, so later calls need no null
		// checks.
		if (monitor == null) {
			monitor = ProgressMonitor.NONE;
		}
		if (stats == null) {
			stats = StatusReporter.NONE;
		}

		// A repository with neither current nor legacy config is rejected before any lock is
		// taken.
		if (!isConfigured() && !hasLegacyConfig()) {
			throw ValidationException.create("'%s' is not a SubGit configured repository.", getRepositoryDir());
		}

		RepositoryLock lock = null;
		GitRepositoryHandle repo = null;
		try {
			// The current config takes precedence. The legacy config is loaded only when no
			// current one exists.
			if (isConfigured()) {
				repo = getConfiguredHandle();
			} else if (hasLegacyConfig()) {
				repo = HandleLoader.load(getLegacyConfig());
			}

			if (repo != null) {
				lock = acquireLock(repo, stats, locker);
				// Without the lock, the command fails before the daemon is touched.
				if (lock == null) {
					throw GitConfigException.create("Failed to obtain exclusive lock on '%s'.", getRepositoryDir());
				}

				// If the daemon does not shut down within the given 30000 limit, uninstall returns
				// quietly and removes nothing. The finally block still releases the lock.
				if (!new DaemonController(repo, getArea(), getEnvironment(), locker, "uninstall command").shutdown(true, 30000, stats)) {
					return;
				}
			}

			// all selects every UninstallOption. Otherwise an empty set is passed.
			EnumSet<UninstallOption> options = null;
			if (all) {
				options = EnumSet.allOf(UninstallOption.class);
			} else {
				options = EnumSet.noneOf(UninstallOption.class);
			}
			removeConfiguration(repo, options, monitor);
			cleanup();

			deleteDirectory(getArea().getStateDir());
		} finally {
			if (lock != null) {
				lock.release();
			}
		}

		// The repository itself is removed only for all, and only after the lock has been
		// released.
		if (all) {
			removeRepository(repo);
		}
	}

	void configureDav(boolean useCache) {
		File cacheDir = getArea().getCacheDir();

		// DAVRepositoryFactory.setup is static, so this factory applies to every DAV repository
		// created afterwards in the process, not only to this one.
		DAVRepositoryFactory.setup(new DavConnectionFactory(this, useCache, cacheDir));
	}

}
