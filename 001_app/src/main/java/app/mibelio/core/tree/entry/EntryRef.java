package app.mibelio.core.tree.entry;

import app.commit.Revision;
import app.mibelio.core.format.CommitFormat;

/**
 * An entry of a tree, found by its path.
 */
public interface EntryRef {

    /**
     * The id of the entry's object, its path mapped by the format.
     */
    Revision resolve(CommitFormat format);
}
