package mirror.core.engine.base.model;

import app.commit.RefUpdateOp;
import app.commit.Revision;
import app.mibelio.core.MibeLioRepository;
import mirror.core.engine.base.repo.TranslationContext;

/**
 * Writes what an SVN branch holds after a commit into the Git repository: its ref points at the
 * commit, and at a fixed revision the branch's lookup records the commit too.
 */
public final class EntryWriter {

    private EntryWriter() {
    }

    public static void write(TranslationContext context, NodeLocation location, Revision commit, boolean force) {
        final MibeLioRepository repo = context.getRepository();
        if (location.getRevision() >= 0) {
            context.getBranch().getLookup(location.getNode().getRef()).put(commit, location.getRevision());
        }
        RefUpdateOp.updateRefTo(repo, location.getNode().getRef(), commit, force);
    }

    public static void remove(TranslationContext context, NodeLocation location) {
        RefUpdateOp.deleteRef(context.getRepository(), location.getNode().getRef());
    }
}
