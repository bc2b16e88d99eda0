package app.commit;

import app.mibelio.core.AppLogger;
import app.mibelio.core.BranchInfo;
import app.mibelio.core.MibeLioRepository;

/**
 * Tells a handler about every branch binding of the repository's remotes (or of the one remote
 * set) with the revision it is fetched to. Local-only without fetch is the only mode the callers
 * ask for: nothing is fetched.
 */
public class SyncOperation extends AbstractOperation {

    private boolean localOnly;
    private boolean fetch;
    private TransportType transport;
    private UpdateHandler handler;

    public SyncOperation(MibeLioRepository repo) {
        super(repo);
    }

    public void setLocalOnly(boolean localOnly) {
        this.localOnly = localOnly;
    }

    public void setFetch(boolean fetch) {
        this.fetch = fetch;
    }

    public void setTransport(TransportType transport) {
        this.transport = transport;
    }

    public void setHandler(UpdateHandler handler) {
        this.handler = handler;
    }

    @Override
    protected void check() {
        AppLogger.check(localOnly && !fetch, "Only a local run without fetch is served");
        AppLogger.check(handler);
    }

    @Override
    protected void doRun(Monitor monitor) {
        for (BranchInfo remote : repo.getSvnConfig().getRemotes()) {
            if (transport != null && !transport.equals(remote.getLocation())) {
                continue;
            }
            long revision = repo.branchRef(remote).getLastRevision();
            for (Ancestor binding : remote.getFilter().getTargets()) {
                if (binding.getPath().contains("*")) {
                    continue;
                }
                monitor.checkCancelled();
                handler.onUpdate(remote.getLocation(), binding.getRef(), repo.getObjectId(binding.getRef()), revision,
                        false, binding, revision, false, false);
            }
        }
    }
}
