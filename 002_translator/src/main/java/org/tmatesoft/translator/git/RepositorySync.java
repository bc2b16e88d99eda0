/*
 * Runs fetch and push for one repository against a configured handle, and builds the option
 * objects those runs use. Both fetch and push first make sure the SVN UUID is on disk, then walk
 * each SyncLocation the repository returns for the handle, timing and logging each one. One
 * SyncContext, built lazily from the handle and the repository's authentication, is shared by all
 * calls. A failure at any location records the error in that location's state, saves it and ends
 * the run with a wrapped TranslatorException, so later locations are skipped.
 */
package org.tmatesoft.translator.git;

import app.commit.RevisionRange;
import core.sync.engine.api.model.ConnectionMode;
import app.mibelio.core.MibeLioRepository;
import core.sync.engine.api.model.HistoryMode;
import app.commit.SvnUrl;

import java.io.File;
import java.util.List;

import org.tmatesoft.translator.command.FetchOptions;
import org.tmatesoft.translator.command.RevisionMode;
import org.tmatesoft.translator.command.PushOptions;
import org.tmatesoft.translator.command.RepositoryLayout;
import org.tmatesoft.translator.command.Revisions;
import org.tmatesoft.translator.command.SyncLocation;
import org.tmatesoft.translator.command.SyncMode;
import org.tmatesoft.translator.command.SyncService;
import org.tmatesoft.translator.command.SyncStrategy;
import org.tmatesoft.translator.auth.SyncContext;
import org.tmatesoft.translator.config.GitRepositoryHandle;
import org.tmatesoft.translator.daemon.DaemonRequest;
import org.tmatesoft.translator.daemon.DaemonTask;
import org.tmatesoft.translator.daemon.SyncDaemonTask;
import org.tmatesoft.translator.logging.Log;
import org.tmatesoft.translator.util.TranslatorException;

public class RepositorySync implements SyncService {

	/**
	 * Passed unchanged into the option objects: HISTORY_DEPTH into every FetchOptions and
	 * BATCH_SIZE into every PushOptions.
	 */
	private static final int HISTORY_DEPTH = 3;
	private static final int BATCH_SIZE = 3;

	public static RepositorySync create(SubGitRepository repository, GitRepositoryHandle location) {
		return new RepositorySync(repository, location);
	}

	private final SubGitRepository repository;
	private final GitRepositoryHandle location;

	private SyncContext syncContext;

	private RepositorySync(SubGitRepository repository, GitRepositoryHandle location) {
		this.repository = repository;
		this.location = location;
	}

	public SubGitRepository getRepository() {
		return repository;
	}

	public GitRepositoryHandle getLocation() {
		return location;
	}

	// getters

	public RepositoryLayout getStorage() {
		return repository.getArea();
	}

	public File getRepositoryDir() {
		return repository.getRepositoryDir();
	}

	public DaemonTask createTask(DaemonRequest subject) {
		return new SyncDaemonTask(subject, this);
	}

	// synchronization

	public SyncContext getSyncContext() {
		// Created on first use and kept for the life of this object.
		if (syncContext == null) {
			syncContext = SyncContext.create(getLocation(), getRepository().getAuthentication());
		}
		return syncContext;
	}

	public void fetch(SyncMode syncMode) throws TranslatorException {
		Log.get().info("Repository fetch started.");
		// ensureUuid returns at once when the UUID file already exists.
		getRepository().ensureUuid(getLocation().getRoot());

		SyncStrategy strategy = SyncStrategy.DEFAULT;

		long startTime = System.currentTimeMillis();
		// The loop variable shadows the field, but the header's argument is evaluated outside the
		// loop body and still names the handle field.
		for (SyncLocation location : repository.getLocations(location)) {
			long locationStartTime = System.currentTimeMillis();
			try {
				// Fetch options are computed for each location from a snapshot session taken just
				// before its fetch.
				location.fetch(getSyncContext(), syncMode, strategy, collectFetchOptions(location, getSyncContext()));
				long locationTime = System.currentTimeMillis() - locationStartTime;
				Log.get().info("Location '%s' fetch completed, fetch took %s ms.", location.getName(), locationTime);
			} catch (Throwable e) {
				location.getState()
					.setError(e)
					.save();
				throw TranslatorException.wrap(e);
			}
		}
		long fetchTime = System.currentTimeMillis() - startTime;
		Log.get().info("Repository fetch completed, fetch took %s ms.", fetchTime);
	}

	public void push(SyncMode syncMode, List paths) throws TranslatorException {
		Log.get().info("Repository push started.");
		getRepository().ensureUuid(getLocation().getRoot());

		long startTime = System.currentTimeMillis();
		for (SyncLocation location : repository.getLocations(location)) {
			long locationStartTime = System.currentTimeMillis();
			try {
				// A location without a handle has no URL and therefore gets the standard
				// connection mode.
				SvnUrl locationUrl = location.getHandle() != null ? location.getHandle().getSvnUrl() : null;

				SyncStrategy strategy = SyncStrategy.DEFAULT;
				location.push(getSyncContext(), syncMode, strategy, createPushOptionsForLocation(locationUrl, paths));

				long locationTime = System.currentTimeMillis() - locationStartTime;
				Log.get().info("Location '%s' push completed, push took %s ms.", location.getName(), locationTime);
			} catch (Throwable e) {
				location.getState()
					.setError(e)
					.save();

				throw TranslatorException.wrap(e);
			}
		}
		long pushTime = System.currentTimeMillis() - startTime;
		Log.get().info("Repository push completed, push took %s ms.", pushTime);
	}

	public static PushOptions createPushOptions(List paths) {
		return createPushOptionsForLocation(null, paths);
	}

	public static PushOptions createPushOptionsForLocation(SvnUrl locationUrl, List paths) {
		if (locationUrl == null || !("http".equals(locationUrl.getProtocol()) || "https".equals(locationUrl.getProtocol()))) {
			return new PushOptions(paths, true, false, true, false, true, true, true, ConnectionMode.STANDARD, HistoryMode.DEFAULT, LockHook.LOCK, RevisionMode.METADATA_OF_PARENTS, BATCH_SIZE, false, true);
		}

		// HTTP(S) locations use their own connection mode
		return new PushOptions(paths, true, false, true, false, true, true, true, ConnectionMode.HTTP, HistoryMode.DEFAULT, LockHook.LOCK, RevisionMode.METADATA_OF_PARENTS, BATCH_SIZE, false, true);
	}

	private static FetchOptions collectFetchOptions(SyncLocation location, SyncContext syncContext) {
		// The snapshot session is closed in finally, even when prepare or the range calculation
		// fails.
		MibeLioRepository snapshot = location.openSession(SyncMode.SNAPSHOT);
		try {
			SyncLocation.prepare(snapshot, syncContext);

			// The location's lock state becomes the second FetchOptions argument, and the range is
			// derived from the snapshot.
			boolean locked = location.isLocked();
			RevisionRange history = Revisions.toRange(snapshot);

			return createFetchOptions(history, locked);
		} finally {
			snapshot.close();
		}
	}

	public static FetchOptions createFetchOptions(RevisionRange range, boolean write) {
		return new FetchOptions(range, write, HISTORY_DEPTH);
	}

	public void updateLocations(List newLocations) {
		// Every location receives the same list object.
		for (SyncLocation subject : repository.getLocations(location)) {
			subject.setLocations(newLocations);
		}
	}

	public long getRevision() {
		return getLocation().getRevision();
	}

}
