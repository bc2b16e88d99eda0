package app.commit;

import java.io.IOException;

import app.mibelio.core.AppLogger;
import app.mibelio.core.MibeLioRepository;
import app.mibelio.core.NodeContent;
import app.mibelio.errors.AppException;

/**
 * Fetches a remote and checks out one of its branches at a revision (-1 for the latest fetched):
 * the local default branch, with HEAD linked to it, or HEAD alone when detached.
 */
public class SwitchOperation extends AbstractOperation {

	private final TransportType transport;
	private final Ancestor target;
	private final long revision;
	private final boolean detach;
	private final boolean fetch;
	private final boolean checkout;
	private final SyncListener listener;
	private FetchSettings revisionState = FetchSettings.create();

	public SwitchOperation(MibeLioRepository repo, TransportType transport, Ancestor target, long revision,
	                       boolean detach, boolean fetch, boolean checkout, SyncListener listener) {
		super(repo);
		this.transport = transport;
		this.target = target;
		this.revision = revision;
		this.detach = detach;
		this.fetch = fetch;
		this.checkout = checkout;
		this.listener = listener;
	}

	/**
	 * The fetch settings; the fetch works on a copy, so the switch leaves them as they were.
	 */
	public void setRevisionState(FetchSettings revisionState) {
		this.revisionState = revisionState;
	}

	@Override
	protected void check() {
		AppLogger.check(target);
		AppLogger.check(listener);
	}

	@Override
	protected void doRun(Monitor monitor) {
		if (fetch) {
			UpdateToRevisionOperation update = new UpdateToRevisionOperation(repo, transport, listener);
			update.setFetchState(revisionState.copy());
			update.setBranch(target);
			update.run(monitor);
		}
		if (!checkout) {
			return;
		}
		Revision commit = revision == -1 ? repo.getObjectIdOrFail(target.getRef())
				: repo.branchRef(repo.getSvnConfig().getBranch(transport)).getLookup(target.getRef()).findAt(revision);
		if (commit == null) {
			throw new AppException("Cannot find revision " + revision + " of " + target);
		}
		if (detach) {
			RefUpdateOp.updateRefTo(repo, RefName.HEAD, commit, true);
		} else {
			RefUpdateOp.updateRefTo(repo, RefName.DEFAULT_BRANCH, commit, true);
			RefUpdateOp.linkHead(repo, RefName.DEFAULT_BRANCH);
			repo.setMappingNode(RefName.DEFAULT_BRANCH, transport, target);
		}
		try {
			listener.onUpdate(repo, new NodeContent(commit), true);
		} catch (IOException e) {
			throw AppException.wrap(e);
		}
	}
}
