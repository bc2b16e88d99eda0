package app.mibelio.core;

import app.svn.commit.DeltaEditor;

/**
 * Changes a commit sends besides its tree delta, into the branch directory the editor has open.
 */
public interface CommitHook {

    void apply(DeltaEditor editor);
}
