/*
 * Renders a MergeInfoBuilder's revisions as svn:mergeinfo text. Each path gets its own line, in
 * the builder's sorted path order, followed by a colon and its revisions folded into
 * comma-separated runs. The text is fixed when the object is built, and toString returns it.
 */
package app.mibelio.core;

import java.util.Map;
import java.util.SortedSet;

/**
 * A value of svn:mergeinfo, such as "/branches/b1:3-5,8".
 */
public class MergeInfo {

    private final String value;

    private MergeInfo(String value) {
        this.value = value;
    }

    /**
     * Null gives the empty merge info.
     */
    public static MergeInfo fromBuilder(MergeInfoBuilder builder) {
        StringBuilder text = new StringBuilder();
        if (builder != null) {
            for (Map.Entry<String, SortedSet<Long>> entry : builder.revisions.entrySet()) {
                if (text.length() > 0) {
                    text.append('\n');
                }
                text.append(entry.getKey()).append(':');
                appendRanges(text, entry.getValue());
            }
        }
        return new MergeInfo(text.toString());
    }

    private static void appendRanges(StringBuilder text, SortedSet<Long> revisions) {
        long start = -1;
        long end = -1;
        for (long revision : revisions) {
            // Revisions 3, 4, 5, 8: 3 opens a run, and 4 and 5 extend its end. 8 is not end + 1,
            // so 3-5 is written and 8 opens a new run, which is written after the loop as 8.
            if (revision != end + 1 && start >= 0) {
                appendRange(text, start, end);
                start = -1;
            }
            if (start < 0) {
                start = revision;
            }
            end = revision;
        }
        if (start >= 0) {
            appendRange(text, start, end);
        }
    }

    private static void appendRange(StringBuilder text, long start, long end) {
        // A colon just before means this is the path's first range; each later range is preceded
        // by a comma.
        if (text.charAt(text.length() - 1) != ':') {
            text.append(',');
        }
        text.append(start);
        if (end != start) {
            text.append('-').append(end);
        }
    }

    @Override
    public String toString() {
        return value;
    }
}
