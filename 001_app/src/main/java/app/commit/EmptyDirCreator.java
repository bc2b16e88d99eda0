/*
 * Creates missing directories in the working location for paths read from a branch binding's log
 * file at a given revision. With no binding set, doRun instead runs a local-only SyncOperation
 * with fetch off and no transport. Its ForwardingHandler is given this creator and the location.
 * With a binding set, doRun calls createEmptyDirs directly with the stored revision.
 */
package app.commit;

import app.mibelio.core.AppLogger;
import app.mibelio.core.FileUtils;
import app.mibelio.core.GitLocation;
import app.mibelio.core.MibeLioRepository;
import app.mibelio.core.UpdateMode;

import java.io.File;
import java.util.Iterator;
import java.util.Set;

public class EmptyDirCreator extends AbstractOperation {

	private Ancestor branchBinding;
	/**
	 * -1 means no revision. check requires it to be set exactly when a binding is set.
	 */
	private long targetRevision = -1L;

	public EmptyDirCreator(MibeLioRepository repository) {
		super(repository);
		this.branchBinding = null;
	}

	public void setBranchBinding(Ancestor branchBinding) {
		this.branchBinding = branchBinding;
	}

	public void setTargetRevision(long targetRevision) {
		this.targetRevision = targetRevision;
	}

	@Override
	protected void check() {
		// Binding and revision must be set together or both left unset. For example, a binding
		// with the default revision of -1 fails the check.
		AppLogger.check(this.branchBinding == null && this.targetRevision == -1L || this.branchBinding != null && this.targetRevision != -1L);
	}

	@Override
	protected void doRun(Monitor monitor) {
		AppLogger.get().info("Creating empty directories for repository " + this.repo.getLocation().getDirectory());
		GitLocation location = this.repo.getLocation();
		if (this.branchBinding == null) {
			SyncOperation operation = new SyncOperation(this.repo);
			operation.setLocalOnly(true);
			operation.setFetch(false);
			operation.setTransport(null);
			operation.setHandler(new ForwardingHandler(this, location));
			operation.run(Monitor.NONE);
		} else {
			this.createEmptyDirs(this.branchBinding, this.targetRevision, location);
		}
	}

	/**
	 * Each path from the log is resolved against the binding, mapped to a local path, then turned
	 * into a file. A path that gives no file is logged and skipped. Directories that already exist
	 * are left alone.
	 */
	final void createEmptyDirs(Ancestor binding, long revision, GitLocation location) {
		File logFile = location.toFile(binding.getLogFileName());
		// A null or missing log file is not an error: only an info message is logged and nothing
		// is created.
		if (logFile != null && logFile.exists()) {
			Set paths = UpdateMode.readPaths(logFile, revision);
			Iterator iterator = paths.iterator();

			while(iterator.hasNext()) {
				String path = (String)iterator.next();
				String branchPath = binding.resolvePath(path);
				String localPath = this.repo.getPathMapping().toLocalPath(branchPath);
				File directory = location.toFile(localPath);
				if (directory == null) {
					AppLogger.get().warn("Attempting to access to path " + localPath + ", not creating empty directory");
				} else if (!directory.exists()) {
					AppLogger.get().info("Creating empty directory " + directory);
					FileUtils.mkdirs(directory);
				}
			}
		} else {
			AppLogger.get().info("Not creating empty directories for " + binding.getName() + ": no unhandled log file is found");
		}
	}
}
