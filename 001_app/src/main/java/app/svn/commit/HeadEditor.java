package app.svn.commit;

import app.mibelio.core.BranchRef;
import app.mibelio.core.MibeLioRepository;

/**
 * Parents in compatibility mode: the branch's previous head, or the commit it was copied from; no
 * merges.
 */
public class HeadEditor extends SvnEditorBase {

    private final String prefix;

    public HeadEditor(EditorHandler state, MibeLioRepository context, BranchRef branch, String prefix) {
        super(state, context, branch);
        this.prefix = prefix;
    }
}
