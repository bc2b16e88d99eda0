/*
 * Checks the HEAD commit's SVN branch against the remote. It resolves HEAD, refreshes that
 * commit's data, opens the SVN repository at the ancestor branch path, and runs an infinite-depth
 * status from the commit's revision into a StatusEditor.
 */
package app.commit;

import app.mibelio.core.AppLogger;
import app.mibelio.core.BranchInfo;
import app.mibelio.core.BranchRef;
import app.mibelio.core.CommitAccess;
import app.mibelio.core.MibeLioRepository;
import app.mibelio.core.svn.StatusEditor;
import app.mibelio.errors.AppException;

import lombok.SneakyThrows;

import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.io.SVNRepository;

public class StatusCheckCommand extends AbstractOperation {

    private final RefName refName;

    public StatusCheckCommand(MibeLioRepository repo) {
        super(repo);
        refName = RefName.HEAD;
    }

    @Override
    @SneakyThrows
    public void doRun(Monitor monitor) {
        Revision id = repo.getObjectIdOrFail(refName);
        final CommitAccess changes = repo.forCommit(id);

        // The refresh runs before isLocalOnly and getBranchInfo read the commit data, so both see
        // the refreshed state.
        changes.refresh();
        if(changes.isLocalOnly()) {
            throw new AppException("Impossible to detect remote by given ref" + refName);
        }
        BranchInfo info = changes.getBranchInfo();
        BranchRef remote = repo.branchRef(info);
        SVNRepository svnRepository = remote.openRepository(changes.getAncestor().getPath(), true);

        // The local commit's SVN revision is the base of the status report; SVN errors are wrapped
        // in AppException.
        long baseRevision = changes.getRevision();

        StatusEditor editor = new StatusEditor(repo);
        try {
            svnRepository.status(baseRevision, "", SVNDepth.INFINITY, new ReporterBaton(this), editor);
        } catch(SVNException e) {
            throw AppException.wrap(e);
        }
    }

    @Override
    protected void check() {
        AppLogger.check(refName);
    }
}
