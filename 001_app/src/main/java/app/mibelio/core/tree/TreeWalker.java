package app.mibelio.core.tree;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.commit.Ancestor;
import app.commit.Options;
import app.commit.SvnConfigView;
import app.mibelio.core.BranchRef;
import app.mibelio.core.MibeLioRepository;
import app.mibelio.core.tree.check.EntryCheck;
import app.mibelio.core.tree.check.FilterFlags;
import app.mibelio.core.tree.visit.TreeVisitor;

/**
 * Runs its checks, in the order added, over each entry of a tree, turning the Git entry into what
 * SVN is sent. Factories added make the walkers of nested trees.
 */
public class TreeWalker {

    private final MibeLioRepository repo;
    private final BranchRef branch;
    private final TreeVisitor visitor;
    private final FilterFlags flags;
    private final Ancestor target;
    private final long revision;
    private final List<EntryCheck> checks = new ArrayList<EntryCheck>();
    private final List<TreeWalkerFactory> factories = new ArrayList<TreeWalkerFactory>();
    private final Map attributeCache = new HashMap();
    private final Map propertyCache = new HashMap();
    private Set fixedPaths;
    private TreeSource source;

    public TreeWalker(MibeLioRepository repo, BranchRef branch, TreeVisitor visitor, FilterFlags flags, Ancestor target,
            long revision) {
        this.repo = repo;
        this.branch = branch;
        this.visitor = visitor;
        this.flags = flags;
        this.target = target;
        this.revision = revision;
    }

    /**
     * Whether the options translate rule files (.gitignore, .gitattributes) at all.
     */
    public static boolean isEnabledFor(Options options) {
        return options.isKeywordExpansion() || options.isPropertyFiltering();
    }

    public void addFilter(EntryCheck check) {
        checks.add(check);
    }

    public void addFilter(TreeWalkerFactory factory) {
        factories.add(factory);
    }

    public List<TreeWalkerFactory> getFactories() {
        return factories;
    }

    public Map getAttributeCache() {
        return attributeCache;
    }

    public Map getPropertyCache() {
        return propertyCache;
    }

    /**
     * The tree being walked.
     */
    public TreeSource getSource() {
        return source;
    }

    /**
     * The paths of the target that exist on the SVN side, as the visitor lists them.
     */
    public Set getFixedPaths() {
        if (fixedPaths == null) {
            visitor.onStart();
            fixedPaths = visitor.listFixedPaths(target, revision);
            visitor.onEnd();
        }
        return fixedPaths;
    }

    /**
     * Passes the view of the entry at path of source through every check.
     */
    public void check(TreeSource source, String path, SvnConfigView view) {
        this.source = source;
        for (EntryCheck check : checks) {
            check.apply(this, path, view);
        }
    }
}
