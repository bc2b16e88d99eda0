package app.mibelio.core.tree;

import java.util.Collections;
import java.util.Map;

import app.commit.SvnConfigView;

/**
 * A tree to compare: the entries of each directory, by name.
 */
public interface TreeSource {

    /**
     * The tree without entries.
     */
    TreeSource EMPTY = new TreeSource() {
        public Map<String, SvnConfigView> list(String path) {
            return Collections.emptyMap();
        }

        public void reset() {
        }
    };

    /**
     * The entries directly under the directory at path ("" for the root), sorted by name; empty
     * when path is no directory of this tree. Each view's path is the entry's name.
     */
    Map<String, SvnConfigView> list(String path);

    /**
     * Drops what was read, so the next walk starts afresh.
     */
    void reset();
}
