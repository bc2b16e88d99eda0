package app.mibelio.core;

import app.commit.RefName;
import app.commit.Revision;
import app.commit.SvnUrl;
import app.mibelio.errors.SvnRemoteException;

/**
 * The parent repository of submodules, as far as their relative URLs go: the URL of the branch
 * its HEAD commit came from. With useLocalUrl that URL is built from the remote as configured
 * now; otherwise it is the URL recorded when the commit was fetched.
 */
public class LocalRepository {

    private final MibeLioRepository repo;
    private final boolean useLocalUrl;
    private SvnUrl url;

    public LocalRepository(MibeLioRepository repo, boolean useLocalUrl) {
        this.repo = repo;
        this.useLocalUrl = useLocalUrl;
    }

    /**
     * Found once and kept; fails with SvnRemoteException when HEAD has no SVN history.
     */
    public SvnUrl getUrl() {
        if (url == null) {
            Revision head = repo.getObjectId(RefName.HEAD);
            CommitAccess commit = head == null ? null : repo.forCommit(head);
            if (commit != null) {
                commit.refresh();
            }
            if (commit == null || commit.isLocalOnly()) {
                throw new SvnRemoteException("Cannot find the svn URL of the repository at " + repo.getLocation().getRoot());
            }
            url = useLocalUrl ? commit.getBranchInfo().getSvnUrl().appendPath(commit.getAncestor().getPath())
                    : commit.getRemoteUrl();
        }
        return url;
    }
}
