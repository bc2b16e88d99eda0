/*
 * Rewrites the paths that ForwardingEditor passes through map by joining a fixed prefix in front
 * with PathUtil.join, so the delegate sees them under that prefix.
 */
package app.svn.git.bridge.core.editor;

import app.mibelio.core.editor.ForwardingEditor;
import app.mibelio.core.PathUtil;
import app.svn.commit.DeltaEditor;

/**
 * Puts a prefix before every path.
 */
public class PrefixedEditor extends ForwardingEditor {

    private final String prefix;

    public PrefixedEditor(DeltaEditor delegate, String prefix) {
        super(delegate);
        this.prefix = prefix;
    }

    @Override
    protected String map(String path) {
        return PathUtil.join(prefix, path);
    }
}
