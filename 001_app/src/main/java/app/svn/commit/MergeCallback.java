package app.svn.commit;

import app.commit.Revision;

import org.eclipse.jgit.lib.ObjectId;

/**
 * Hands the commit made for an earlier revision of a glued batch to the editor of a later one.
 */
public class MergeCallback {

    private final CompositeEditor owner;
    private final ObjectId base;

    public MergeCallback(CompositeEditor owner, ObjectId base) {
        this.owner = owner;
        this.base = base;
    }

    public Revision getBase() {
        return Revision.wrap(base);
    }
}
