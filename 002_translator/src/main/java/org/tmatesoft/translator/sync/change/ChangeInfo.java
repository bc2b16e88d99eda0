package org.tmatesoft.translator.sync.change;

import mirror.core.engine.base.model.SvnNode;

/**
 * The type of a change and, for a created or replaced branch, the branch it is copied from.
 */
public class ChangeInfo {

    private final ChangeType type;
    private final SvnNode source;

    public ChangeInfo(ChangeType type, SvnNode source) {
        this.type = type;
        this.source = source;
    }

    public ChangeType getType() {
        return type;
    }

    public SvnNode getSource() {
        return source;
    }
}
