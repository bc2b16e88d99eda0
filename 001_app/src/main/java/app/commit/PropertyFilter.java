/*
 * Accepts a diff when its path is related to a configured path, when the passthrough filter
 * accepts it, or when the two entries' property maps differ, and leaves skipping to the
 * passthrough filter. The checks run in that order and stop at the first match, so the property
 * comparison runs only when no earlier check accepted.
 */
package app.commit;

import app.mibelio.core.PathUtil;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.tmatesoft.svn.core.SVNProperties;

/**
 * Matches diff entries by properties and path
 *
 */
public class PropertyFilter implements DiffFilter {

    private final List includePaths;

    private final List subtreePaths;

    public PropertyFilter(List includePaths, List subtreePaths) {
        this.includePaths = includePaths;
        this.subtreePaths = subtreePaths;
    }

    public boolean accepts(ChangeContext diff) {
        String fullPath = diff.getPath();
        for (Iterator iterator = includePaths.iterator(); iterator.hasNext();) {
            // List elements are cast to String, so an element of any other type throws
            // ClassCastException.
            String targetPath = (String) iterator.next();
            // Include paths are tested with isPrefix in both argument orders; subtree paths below
            // are tested only with the diff path first.
            if (PathUtil.isPrefix(targetPath, fullPath, false)
                || PathUtil.isPrefix(fullPath, targetPath, false)) {
                return true;
            }
        }

        for (Iterator iterator = subtreePaths.iterator(); iterator.hasNext();) {
            String subtreePath = (String) iterator.next();
            if (PathUtil.isPrefix(fullPath, subtreePath, false)) {
                return true;
            }
        }
        if (DiffFilter.PASSTHROUGH_FILTER.accepts(diff)) return true;
        return propertiesChanged(diff);
    }

    public boolean skips(ChangeContext diff) {
        return DiffFilter.PASSTHROUGH_FILTER.skips(diff);
    }

    private boolean propertiesChanged(ChangeContext diff) {
        SvnConfigView oldActive = diff.getEntry(0);
        SvnConfigView nextActive = diff.getEntry(1);
        Map oldProperties = oldActive.getProperties();
        Map newProperties = nextActive.getProperties();
        // compareTo yields the properties that differ between the two maps, and an empty result
        // means no change.
        SVNProperties delta = SVNProperties.wrap(oldProperties)
            .compareTo(
                SVNProperties.wrap(newProperties)
            );
        return delta.size() != 0;
    }
}
