/*
 * Adapts the UpdateHandler callback to SubmoduleReconfigureCommand.applyTarget. The operation,
 * status, path and repository fixed at construction are passed along with the call's own values,
 * and a shared flag is raised afterwards.
 */
package app.commit;

import app.mibelio.core.MibeLioRepository;
import app.mibelio.core.SyncOperation;

class CallbackUpdateHandler implements UpdateHandler {

    final SubmoduleReconfigureCommand updater;
    final SyncOperation target;
    final WorkingCopyStatus state;
    final String path;
    final MibeLioRepository context;
    /**
     * A one-element array, so whoever built this handler can read the flag after the callback
     * fires; this code only writes index 0.
     */
    final boolean[] completed;

    CallbackUpdateHandler(SubmoduleReconfigureCommand updater, SyncOperation target,
                          WorkingCopyStatus state,
                          String path, MibeLioRepository context, boolean[] completed) {
        this.updater = updater;
        this.target = target;
        this.state = state;
        this.path = path;
        this.context = context;
        this.completed = completed;
    }

    @Override
    public void onUpdate(TransportType remote, RefName ref,
                         Revision commit, long localCommits, boolean zero,
                         Ancestor binding, long revision,
                         boolean root, boolean dir) {
        // Only remote, localCommits, binding and revision are forwarded; the other
        // arguments are ignored.
        this.updater.applyTarget(this.target, this.state, remote, localCommits, binding, revision, this.path, this.context);
        // Set only after applyTarget returns normally; if it throws, the flag keeps its earlier
        // value.
        this.completed[0] = true;
    }
}
