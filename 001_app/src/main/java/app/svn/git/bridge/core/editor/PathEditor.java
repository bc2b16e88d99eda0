package app.svn.git.bridge.core.editor;

import app.mibelio.core.editor.ForwardingEditor;
import app.mibelio.core.PathUtil;
import app.svn.commit.DeltaEditor;

/**
 * Moves a switch onto a branch path whose directory is already open: the switch's root is that
 * directory, so the root is not opened again and its close closes the branch directory.
 */
public class PathEditor extends ForwardingEditor {

    private final String branchPath;

    public PathEditor(DeltaEditor delegate, String branchPath) {
        super(delegate);
        this.branchPath = branchPath;
    }

    @Override
    public void openRoot(long revision) {
    }

    @Override
    protected String map(String path) {
        return PathUtil.join(branchPath, path);
    }
}
