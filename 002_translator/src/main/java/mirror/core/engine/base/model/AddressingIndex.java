package mirror.core.engine.base.model;

import java.util.ArrayList;
import java.util.List;

import app.commit.Revision;
import app.commit.RevisionLocation;
import app.commit.RevisionRange;
import app.mibelio.core.BlobRecord;
import app.mibelio.core.BranchRef;
import app.mibelio.core.CommitLookup;
import app.mibelio.core.MibeLioRepository;

/**
 * The engine's records of what Git commits SVN revisions stand for, as the commit executor reads
 * and writes them: per branch path the commit of each revision (the branch's lookup), and per
 * commit its SVN origin (the repository's history index). The index belongs to one SVN
 * repository, the one whose UUID the callers pass.
 */
public class AddressingIndex {

    private final MibeLioRepository repository;
    private final BranchRef branch;

    public AddressingIndex(MibeLioRepository repository, BranchRef branch) {
        this.repository = repository;
        this.branch = branch;
    }

    public void addMapping(String uuid, String path, long revision, Revision commit) {
        lookupOf(path).put(commit, revision);
    }

    /**
     * Newest first.
     */
    public List getMappings(String uuid, String path, RevisionRange range) {
        final CommitLookup lookup = lookupOf(path);
        final List result = new ArrayList();
        long revision = lookup.findRevision(range.upper(), 0);
        while (revision >= range.lower() && result.size() < range.getLimit()) {
            result.add(new RevisionLocation(path, revision, lookup.findAt(revision)));
            revision = lookup.findRevision(revision - 1, 0);
        }
        return result;
    }

    public BlobRecord getFileRecord(Revision commit) {
        return repository.getObjectCreator().find(commit);
    }

    public void putFileRecord(Revision commit, BlobRecord record) {
        repository.getObjectCreator().record(commit, record);
    }

    private CommitLookup lookupOf(String path) {
        return branch.getLookup(branch.getInfo().getFilter().find(path).getRef());
    }
}
