/*
 * Keeps merged revisions as sorted sets under paths in a sorted map, which MergeInfo reads
 * directly in that order. merge unions two builders into a new one.
 */
package app.mibelio.core;

import java.util.Map;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Collects merged revisions by SVN path.
 */
public class MergeInfoBuilder {

    final Map<String, SortedSet<Long>> revisions = new TreeMap<String, SortedSet<Long>>();

    void add(String path, long from, long to) {
        SortedSet<Long> set = revisions.get(path);
        if (set == null) {
            set = new TreeSet<Long>();
            revisions.put(path, set);
        }
        // Each revision is stored on its own, so 3 to 5 adds 3, 4 and 5. Duplicates fold away in
        // the set, and from > to adds nothing.
        for (long revision = from; revision <= to; revision++) {
            set.add(revision);
        }
    }

    /**
     * A new builder with the revisions of both; either may be null.
     */
    public static MergeInfoBuilder merge(MergeInfoBuilder first, MergeInfoBuilder second) {
        MergeInfoBuilder result = new MergeInfoBuilder();
        for (MergeInfoBuilder part : new MergeInfoBuilder[] {first, second}) {
            if (part != null) {
                for (Map.Entry<String, SortedSet<Long>> entry : part.revisions.entrySet()) {
                    for (long revision : entry.getValue()) {
                        result.add(entry.getKey(), revision, revision);
                    }
                }
            }
        }
        return result;
    }
}
