package mirror.core.engine.base.repo;

import app.commit.Revision;
import app.mibelio.core.BranchRef;
import app.mibelio.core.MibeLioRepository;
import mirror.core.engine.base.model.AddressingIndex;

/**
 * The engine's repository a translation to SVN works in, and the SVN remote it commits to.
 */
public class TranslationContext {

    private final MibeLioRepository repository;
    private final BranchRef branch;

    public TranslationContext(MibeLioRepository repository, BranchRef branch) {
        this.repository = repository;
        this.branch = branch;
    }

    public MibeLioRepository getRepository() {
        return repository;
    }

    public BranchRef getBranch() {
        return branch;
    }

    public AddressingIndex getAddressing() {
        return new AddressingIndex(repository, branch);
    }

    /**
     * The tree SVN gets for a Git commit.
     */
    public Revision translateObjectId(Revision commit) {
        return Revision.wrap(repository.getCommit(commit).getTree());
    }
}
