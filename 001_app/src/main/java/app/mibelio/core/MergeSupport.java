package app.mibelio.core;

import app.commit.Revision;
import app.commit.SyncListener;
import app.mibelio.errors.RebaseConflictException;

import java.io.IOException;
import java.util.List;

import org.eclipse.jgit.merge.MergeStrategy;
import org.eclipse.jgit.merge.ThreeWayMerger;
import org.eclipse.jgit.revwalk.RevCommit;

/**
 * Carries a commit's changes from its old parents over to new ones.
 */
public class MergeSupport {

    /**
     * Merges the commit's tree into the first new parent's tree, with the first old parent's tree
     * as the base, and returns the resulting tree. A conflict stops the rewrite.
     */
    public static Revision merge(MibeLioRepository repo, RevCommit commit, List parents, List newParents,
                                 SyncListener listener) throws IOException {
        ThreeWayMerger merger = MergeStrategy.RESOLVE.newMerger(repo.getRepository(), true);
        merger.setBase(((Revision) parents.get(0)).getId());
        if (!merger.merge(((Revision) newParents.get(0)).getId(), commit.getTree())) {
            throw new RebaseConflictException("Conflict while rewriting " + commit.getId().getName());
        }
        return Revision.wrap(merger.getResultTreeId());
    }
}
