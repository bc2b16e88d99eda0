package app.mibelio.core;

import java.io.IOException;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevSort;
import org.eclipse.jgit.revwalk.RevWalk;

import app.commit.Ancestor;
import app.commit.Revision;
import app.commit.SvnUrl;
import app.mibelio.errors.AppException;

/**
 * A commit of a repository and, after refresh, the SVN revision it stands on: its own, or that of
 * the nearest first-parent ancestor fetched from SVN.
 */
public class CommitAccess {

    private final MibeLioRepository repo;
    private final Revision commit;
    private BlobRecord record;
    private RemoteEntry remote;
    private long localCommits;
    private RevCommit head;

    public CommitAccess(MibeLioRepository repo, Revision commit) {
        this.repo = repo;
        this.commit = commit;
    }

    /**
     * Walks the first parents from the commit to the first one with an SVN record and returns how
     * many local commits lie on top of it.
     */
    public long refresh() {
        record = null;
        head = null;
        remote = null;
        localCommits = 0;
        RevWalk walk = new RevWalk(repo.getRepository());
        try {
            RevCommit current = walk.parseCommit(commit.getId());
            while (current != null && record == null) {
                record = repo.getObjectCreator().find(Revision.wrap(current));
                head = record == null ? null : current;
                if (record == null) {
                    localCommits++;
                    current = current.getParentCount() == 0 ? null : walk.parseCommit(current.getParent(0));
                }
            }
        } catch (IOException e) {
            throw AppException.wrap(e);
        } finally {
            walk.release();
        }
        remote = record == null ? null : repo.findEntryByLocator(record);
        return localCommits;
    }

    /**
     * The local commits, newest first: those not reachable from the commit fetched from SVN.
     */
    public CommitIterator commits() {
        refresh();
        RevWalk walk = new RevWalk(repo.getRepository());
        walk.sort(RevSort.TOPO);
        return new CommitIterator(walk, repo.getCommit(commit), head);
    }

    /**
     * The nearest commit fetched from SVN, or null when there is none.
     */
    public RevCommit getHead() {
        return head;
    }

    /**
     * No commit of the first-parent history came from SVN.
     */
    public boolean isLocalOnly() {
        return record == null;
    }

    /**
     * Local commits lie on top of the SVN revision, so the commit is not the revision's own.
     */
    public boolean isFixed() {
        return localCommits > 0;
    }

    /**
     * How many local commits lie on top of the SVN revision.
     */
    public long getLocalCommits() {
        return localCommits;
    }

    public long getRevision() {
        return record == null ? -1 : record.getRevision();
    }

    /**
     * The URL of the branch the revision was fetched from, or null.
     */
    public SvnUrl getRemoteUrl() {
        return record == null ? null : record.getUrl();
    }

    /**
     * The URL of the configured remote that holds that branch, or null when none does.
     */
    public SvnUrl getTargetUrl() {
        return remote == null ? null : remote.getBranch().getSvnUrl();
    }

    public String getRemoteName() {
        return remote != null ? remote.getAncestor().toString() : record != null ? String.valueOf(record.getUrl()) : commit.toString();
    }

    public SvnEntryLocator getRemoteLocator() {
        return record;
    }

    public BranchInfo getBranchInfo() {
        return remote == null ? null : remote.getBranch();
    }

    public Ancestor getAncestor() {
        return remote == null ? null : remote.getAncestor();
    }

    public ObjectId getObjectId() {
        return commit.getId();
    }

    @Override
    public String toString() {
        return commit + " in " + repo.getLocation().getRoot();
    }
}
