package app.commit;

import app.mibelio.core.AppLogger;
import app.mibelio.core.CommitAccess;
import app.mibelio.core.MibeLioRepository;

/**
 * Tells the handler where HEAD stands against SVN: the remote and binding of the revision under
 * it, that revision, and (when detailed) how many local commits lie on top of it. A HEAD with no
 * SVN history is not reported.
 */
public class HeadStatusCommand extends AbstractOperation {

	private boolean detailed;
	private boolean fetch;
	private UpdateHandler handler;

	public HeadStatusCommand(MibeLioRepository repo) {
		super(repo);
	}

	public void setDetailed(boolean detailed) {
		this.detailed = detailed;
	}

	public void setFetch(boolean fetch) {
		this.fetch = fetch;
	}

	public void setHandler(UpdateHandler handler) {
		this.handler = handler;
	}

	@Override
	protected void check() {
		AppLogger.check(!fetch, "Only a run without fetch is served");
		AppLogger.check(handler);
	}

	@Override
	protected void doRun(Monitor monitor) {
		Revision head = repo.getObjectId(RefName.HEAD);
		if (head == null) {
			return;
		}
		CommitAccess commit = repo.forCommit(head);
		commit.refresh();
		if (commit.isLocalOnly() || commit.getAncestor() == null) {
			return;
		}
		long ahead = detailed ? commit.getLocalCommits() : 0;
		handler.onUpdate(commit.getBranchInfo().getLocation(), commit.getAncestor().getRef(), head, ahead, false,
				commit.getAncestor(), commit.getRevision(), false, false);
	}
}
