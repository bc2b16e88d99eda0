package app.mibelio.core.pending;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jgit.revwalk.RevCommit;

/**
 * The commits someone else made that a push fetched while it sent its own, shared by the pushers
 * of one push.
 */
public class PendingCommits {

    private final List commits = new ArrayList();

    public List getCommits() {
        return commits;
    }

    public void add(RevCommit commit) {
        commits.add(commit);
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        for (Object commit : commits) {
            result.append(result.length() == 0 ? "" : ", ").append(((RevCommit) commit).getName());
        }
        return result.toString();
    }
}
