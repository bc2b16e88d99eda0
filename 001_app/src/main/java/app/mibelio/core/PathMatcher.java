/*
 * Indexes the owner's ancestors in two segment tries, one keyed by each ancestor's name and one by
 * its ref name, and looks paths up in them with "*" standing for any single segment. buildIndexes
 * must run before matchPath or matchEntry, because both walk the tries it fills and map a node's
 * index back into owner.ancestors by position. A lookup returns every match when each walk ends on
 * a leaf, and otherwise at most the first non-deleted match.
 */
package app.mibelio.core;

import app.commit.Ancestor;
import app.commit.RefName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * FullPath index tries
 */
class PathMatcher {

    private TrieNode pathTrie = new TrieNode();
    private TrieNode aliasTrie = new TrieNode();
    final RefFilter owner;

    PathMatcher(RefFilter rf) {
        this.owner = rf;
    }

    /**
     * Create index tries.
     */
    public void buildIndexes() {
        // Index i ties each trie entry to its ancestor's position in owner.ancestors, so that list
        // must keep its order after indexing.
        for (int i = 0; i < owner.ancestors.size(); i++) {
            Ancestor b = owner.ancestors.get(i);
            String anchorName = b.getName();
            String refName = b.getRef().getName();
            pathTrie = insertIntoTrie(pathTrie, anchorName, i);
            aliasTrie = insertIntoTrie(aliasTrie, refName, i);
        }
    }


    /**
     * Find entries matching the specified path.
     *
     * @param name ref name
     * @return matching entries; empty when no match is found
     */
    public Iterable matchPath(String name) {
        return matchWithWildcards(name, pathTrie);
    }


    /**
     * Find aliases.
     */
    public Iterable matchEntry(RefName ref) {
        return matchWithWildcards(ref.getName(), aliasTrie);
    }

    /**
     * Walks or creates one child per segment and sets the last node's index; a second entry with
     * the same path overwrites the earlier index.
     */
    private TrieNode insertIntoTrie(TrieNode t, String path, int idx) {
        if (t == null) {
            t = new TrieNode();
        }
        TrieNode node = t;
        for (String seg : PathUtil.segments(path)) {
            TrieNode child = node.children.get(seg);
            if (child == null) {
                child = new TrieNode();
                node.children.put(seg, child);
            }
            node = child;
        }
        node.index = idx;
        return t;
    }



    /**
     * Find matching entries.
     *
     * @param path a branch name or absolute path
     * @return list of matching entries
     */
    private List matchWithWildcards(String path, TrieNode root) {
        int segCount = PathUtil.countSegments(path);
        // Slot k holds the node reached after k segments, so slot 0 is the root and the last slot
        // is the node the whole path ends on.
        TrieNode[] trieStack = new TrieNode[segCount + 1];
        trieStack[0] = root;

        // Split path into segments
        String[] segments = new String[segCount];
        Iterator i = PathUtil.segments(path).iterator();
        for (int count = 0; count < segCount; count++) {
            segments[count] = (String) i.next();
        }

        ArrayList matches = new ArrayList();
        boolean allLeaves = walkTrie(trieStack, segments, 0, matches);

        if (!allLeaves) {
            Ancestor first = pickFirstLive(matches);
            return first != null
                ? Collections.singletonList(first)
                : Collections.emptyList();
        }
        return matches;
    }

    private Ancestor pickFirstLive(List matches) {

        Iterator j = matches.iterator();
        while (j.hasNext()) {
            Ancestor anc = (Ancestor) j.next();
            if (!anc.isDeleted()) {
                return anc;
            }
        }
        return null;
    }

    // Returns true if every node reached is a leaf
    private boolean walkTrie(TrieNode[] trieStack, String[] segments, int segCounter, List matches) {

        // At the end of the path a node matches only if it has no children and a non-negative
        // index; a non-leaf end makes the caller keep at most one match.
        if (segCounter == segments.length) {
            TrieNode x = trieStack[trieStack.length - 1]; // last node
            boolean leaf = x.children.size() == 0;
            int idx = x.index;
            if (idx >= 0 && leaf) {
                matches.add(owner.ancestors.get(idx));
            }
            return leaf;
        }

        boolean allLeaves = true;
        // Match by segment
        TrieNode t = trieStack[segCounter];

        TrieNode p = t.children.get(segments[segCounter]);
        if (p != null) {
            trieStack[segCounter + 1] = p;
            allLeaves = allLeaves && walkTrie(trieStack, segments, segCounter + 1, matches);
        }
        // Match wildcard
        p = t.children.get("*");
        if (p != null) {
            trieStack[segCounter + 1] = p;
            // Because of &&, the wildcard child is walked only while every walk so far has ended
            // on a leaf; exact matches are added before wildcard ones.
            allLeaves = allLeaves && walkTrie(trieStack, segments, segCounter + 1, matches);
        }
        return allLeaves;
    }
}
