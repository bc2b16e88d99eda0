package app.commit;

import java.io.File;

import app.mibelio.core.MibeLioRepository;
import app.mibelio.core.SubmoduleEntry;
import app.mibelio.core.notify.ChangeNotifier;

/**
 * Initializes the submodules that have no repository yet: each gets an empty repository with its
 * remote and layout, created with the given options, ready for its first fetch.
 */
public class SubmoduleInfoOperation extends AbstractOperation implements ReinitHandler {

	private final Options options;
	private String submodulePath;
	private String submoduleName;

	/**
	 * The notifier is the one the caller's later fetches use; creating a repository reads no
	 * properties, so it is not kept.
	 */
	public SubmoduleInfoOperation(MibeLioRepository repo, Options options, ChangeNotifier notifier) {
		super(repo);
		this.options = options;
	}

	public void setSubmodulePath(String submodulePath) {
		this.submodulePath = submodulePath;
		this.submoduleName = null;
	}

	public void setSubmoduleName(String submoduleName) {
		this.submoduleName = submoduleName;
		this.submodulePath = null;
	}

	@Override
	protected void check() {
		app.mibelio.core.AppLogger.check(options);
	}

	@Override
	protected void doRun(Monitor monitor) {
		SubmoduleStatusCommand status = new SubmoduleStatusCommand(repo);
		status.setCheckStatus(true);
		if (submodulePath != null) {
			status.setSubmodulePath(submodulePath);
		}
		if (submoduleName != null) {
			status.setSubmoduleName(submoduleName);
		}
		status.setListener(this);
		status.run(monitor);
	}

	public void reinit(ChangeNode node, SubmoduleEntry entry, SvnUrl url) {
		File dir = repo.getLocation().toFile(repo.getPathMapping().toLocalPath(entry.getPath()));
		if (node.getStatus() != WorkingCopyStatus.NOT_INITIALIZED || url == null || dir == null) {
			return;
		}
		MibeLioRepository child = repo.withDirectory(dir);
		try {
			CreateRepositoryTask create = new CreateRepositoryTask(child, url, entry.getRefFilter(), entry.getBranch(), options);
			create.setStrict(true);
			create.run(Monitor.NONE);
		} finally {
			child.close();
		}
	}
}
