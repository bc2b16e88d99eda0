/*
 * Holds the changed-path entries between two commits as given, handing back that same list object.
 */
package app.mibelio.core;

import java.util.List;

import org.eclipse.jgit.diff.DiffEntry;

/**
 * The changed paths between two commits.
 */
public class CommitDiff {

    private final List<DiffEntry> entries;

    public CommitDiff(List<DiffEntry> entries) {
        this.entries = entries;
    }

    public List<DiffEntry> getEntries() {
        return entries;
    }
}
