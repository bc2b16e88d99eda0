/*
 * Compares the tree of one fixed base commit with the tree of another commit, once per diff call.
 */
package app.mibelio.core;

import java.io.IOException;

import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.treewalk.TreeWalk;

import app.mibelio.errors.AppException;

/**
 * Lists the paths that differ between the tree of a base commit and another commit.
 */
public class TreeDiffer {

    private final MibeLioRepository repo;
    private final RevCommit base;

    public TreeDiffer(MibeLioRepository repo, RevCommit base) {
        this.repo = repo;
        this.base = base;
    }

    public CommitDiff diff(RevCommit other) {
        TreeWalk walk = new TreeWalk(repo.getRepository());
        try {
            // Base is added first, so it is the old side of each entry and other is the new side;
            // DiffEntry.scan needs exactly these two trees. The recursive walk yields file paths
            // rather than whole subtrees.
            walk.addTree(base.getTree());
            walk.addTree(other.getTree());
            walk.setRecursive(true);
            return new CommitDiff(DiffEntry.scan(walk));
        } catch (IOException e) {
            throw AppException.wrap(e);
        } finally {
            walk.release();
        }
    }
}
