// Stand-in for the SVN client library: reads svn:mergeinfo text.
package org.tmatesoft.svn.core.internal.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNMergeRange;
import org.tmatesoft.svn.core.SVNMergeRangeList;

public final class SVNMergeInfoUtil {

    private SVNMergeInfoUtil() {
    }

    /**
     * Parses lines "/path:1-5,7,9-12*" into source path to ranges; "N" is the range (N-1, N] and a
     * trailing "*" marks a non-inheritable range. Adds to result when it is not null.
     */
    public static Map<String, SVNMergeRangeList> parseMergeInfo(StringBuffer mergeInfo,
                                                                Map<String, SVNMergeRangeList> result)
            throws SVNException {
        Map<String, SVNMergeRangeList> map = result == null ? new LinkedHashMap<>() : result;
        for (String line : mergeInfo.toString().split("\n")) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            int colon = line.lastIndexOf(':');
            if (colon <= 0) {
                throw error(line);
            }
            List<SVNMergeRange> ranges = new ArrayList<>();
            for (String range : line.substring(colon + 1).split(",")) {
                boolean inheritable = !range.endsWith("*");
                String bounds = inheritable ? range : range.substring(0, range.length() - 1);
                int dash = bounds.indexOf('-');
                try {
                    long start = Long.parseLong(dash < 0 ? bounds : bounds.substring(0, dash));
                    long end = dash < 0 ? start : Long.parseLong(bounds.substring(dash + 1));
                    if (start < 1 || end < start) {
                        throw error(line);
                    }
                    ranges.add(new SVNMergeRange(start - 1, end, inheritable));
                } catch (NumberFormatException e) {
                    throw error(line);
                }
            }
            // Ranges stay in the order written, with no sorting or joining of adjacent or
            // overlapping ones, unlike the library's parser, which sorts each path's ranges and
            // combines them.
            map.put(line.substring(0, colon), new SVNMergeRangeList(ranges.toArray(new SVNMergeRange[0])));
        }
        return map;
    }

    private static SVNException error(String line) {
        return SVNException.create(SVNErrorCode.MERGEINFO_PARSE_ERROR, "Could not parse mergeinfo line '" + line + "'");
    }
}
