package app.commit;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.Map;

/**
 * Destination/source directory pairs waiting to be tested as directory copies, first in, first out.
 */
class PathQueue {

    private final ArrayDeque<PathPair> pairs = new ArrayDeque<PathPair>();

    /**
     * Starts with one pair per entry of the destination-to-source map.
     */
    PathQueue(Map matches) {
        for (Iterator iterator = matches.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry entry = (Map.Entry) iterator.next();
            add((String) entry.getKey(), (String) entry.getValue());
        }
    }

    boolean isEmpty() {
        return pairs.isEmpty();
    }

    PathPair poll() {
        return pairs.poll();
    }

    void add(String destination, String source) {
        pairs.add(new PathPair(destination, source));
    }
}
