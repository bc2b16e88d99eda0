/*
 * Base for repository operations: run checks preconditions, puts Monitor.NONE in place of a null
 * monitor and calls complete. complete reopens the repository first when saveOnFinish is set (the
 * default), then calls the subclass's doRun.
 */
package app.commit;

import app.mibelio.core.MibeLioRepository;

public abstract class AbstractOperation {

	protected final MibeLioRepository repo;
	protected boolean saveOnFinish;

	protected abstract void doRun(Monitor monitor);

	protected abstract void check();

	public AbstractOperation(MibeLioRepository repo) {
		this.setSaveOnFinish(true);
		this.init();
		this.repo = repo;
	}

	public void run(Monitor monitor) {
		this.check();
		if (monitor == null) {
			monitor = Monitor.NONE;
		}

		this.complete(monitor);
	}

	public void complete(Monitor monitor) {
		if (this.saveOnFinish) {
			this.repo.reopen();
		}

		this.doRun(monitor);
	}

	public void setSaveOnFinish(boolean saveOnFinish) {
		this.saveOnFinish = saveOnFinish;
	}

	protected void init() {
	}
}
