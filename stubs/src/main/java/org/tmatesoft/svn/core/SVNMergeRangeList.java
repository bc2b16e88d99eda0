// Stand-in for the SVN client library: the ranges of one svn:mergeinfo source path.
package org.tmatesoft.svn.core;

import java.util.Arrays;
import java.util.stream.Collectors;

public class SVNMergeRangeList {

    private final SVNMergeRange[] ranges;

    public SVNMergeRangeList(SVNMergeRange[] ranges) {
        this.ranges = ranges;
    }

    public SVNMergeRange[] getRanges() {
        return ranges;
    }

    @Override
    public String toString() {
        return Arrays.stream(ranges).map(SVNMergeRange::toString).collect(Collectors.joining(","));
    }
}
