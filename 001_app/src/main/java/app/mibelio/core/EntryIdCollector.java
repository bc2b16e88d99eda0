package app.mibelio.core;

import java.util.Collection;

import org.eclipse.jgit.lib.ObjectId;

import app.commit.ChangeContext;
import app.commit.TreeDiffListener;
import app.commit.Revision;

/**
 * Visits tree entries for a TreeDiff and adds the id of each to a collection.
 */
public class EntryIdCollector implements TreeDiffListener {

    private final Collection<Revision> ids;

    public EntryIdCollector(Collection<Revision> ids) {
        this.ids = ids;
    }

    public void visit(String path, ObjectId id) {
        ids.add(Revision.wrapNonZero(id));
    }

    public void enterEntry(ChangeContext context) {
        visit(context.getPath(), context.getEntry(0).getCommit().getId());
    }

    public void leaveEntry(ChangeContext context) {
    }
}
