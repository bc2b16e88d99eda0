/*
 * Reads the .gitignore listed in a directory entry's source tree and copies its plain patterns,
 * one per line, into the directory's svn:ignore.
 */
package app.mibelio.core.tree.check;

import java.nio.charset.StandardCharsets;

import org.tmatesoft.svn.core.SVNPropertyValue;

import app.commit.NodeType;
import app.commit.SvnConfigView;
import app.mibelio.core.MibeLioRepository;
import app.mibelio.core.tree.TreeWalker;

/**
 * Gives a directory with a .gitignore the svn:ignore of its plain patterns: those without a
 * slash, a negation or a comment.
 */
public class IgnoreFilter implements EntryCheck {

    private final MibeLioRepository repo;

    public IgnoreFilter(MibeLioRepository repo) {
        this.repo = repo;
    }

    public void apply(TreeWalker walker, String path, SvnConfigView view) {
        if (view.getState() != NodeType.TREE) {
            return;
        }
        SvnConfigView ignore = walker.getSource().list(path).get(".gitignore");
        // A directory with no .gitignore, or one whose entry has no object id, keeps its
        // properties as they are.
        if (ignore == null || ignore.getCommit() == null) {
            return;
        }
        StringBuilder patterns = new StringBuilder();
        for (String line : new String(repo.readBlob(ignore.getCommit()), StandardCharsets.UTF_8).split("\r?\n")) {
            String pattern = line.trim();
            // For example "*.o" is kept, while "build/x", "!keep.o" and "# note" are dropped;
            // blank lines are skipped after trimming.
            if (pattern.length() > 0 && !pattern.startsWith("#") && !pattern.startsWith("!") && pattern.indexOf('/') < 0) {
                patterns.append(pattern).append('\n');
            }
        }
        // Nothing is set when no line survives the filter.
        if (patterns.length() > 0) {
            view.setProperty("svn:ignore", SVNPropertyValue.create(patterns.toString()));
        }
    }
}
