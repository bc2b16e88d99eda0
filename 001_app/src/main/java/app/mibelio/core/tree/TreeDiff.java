package app.mibelio.core.tree;

import java.io.IOException;

import org.eclipse.jgit.treewalk.TreeWalk;

import app.mibelio.core.AbstractOperation;
import app.mibelio.errors.AppException;

/**
 * Walks the entries of a source tree and hands each to a visitor. Without recursion only the
 * top-level entries are visited.
 */
public class TreeDiff {

    private ObjectSource source;
    private boolean recursive;
    private AbstractOperation visitor;

    public void setSource(ObjectSource source) {
        this.source = source;
    }

    public void setRecursive(boolean recursive) {
        this.recursive = recursive;
    }

    public void setVisitor(AbstractOperation visitor) {
        this.visitor = visitor;
    }

    public void run() {
        TreeWalk walk = new TreeWalk(source.getRepository().getRepository());
        try {
            walk.addTree(source.getTree().getId());
            walk.setRecursive(recursive);
            while (walk.next()) {
                visitor.visit(walk.getPathString(), walk.getObjectId(0));
            }
        } catch (IOException e) {
            throw AppException.wrap(e);
        } finally {
            walk.release();
        }
    }
}
