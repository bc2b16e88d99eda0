package org.tmatesoft.translator.command;

import app.commit.Ancestor;
import app.commit.RefName;
import app.mibelio.core.BranchInfo;
import app.mibelio.core.RemoteEntry;
import mirror.core.engine.base.model.SvnNode;
import org.tmatesoft.translator.mapping.RefIndex;

/**
 * Finds the SVN branch a Git ref is sent to, from the remote's layout.
 */
public class PathResolver {

    private final RefIndex refIndex;
    private final BranchInfo remote;

    public PathResolver(RefIndex refIndex, BranchInfo remote) {
        this.refIndex = refIndex;
        this.remote = remote;
    }

    /**
     * Null when no layout names the ref.
     */
    public SvnNode resolve(String ref) {
        final RemoteEntry entry = refIndex.findEntry(new RefName(ref));
        return entry == null ? null : new SvnNode(entry.getAncestor());
    }

    /**
     * The branch that holds an SVN path; null when none does.
     */
    public SvnNode findNode(String path) {
        final Ancestor binding = remote.getFilter().find(path);
        return binding == null ? null : new SvnNode(binding);
    }
}
