package org.tmatesoft.translator.commit;

import java.util.Date;
import java.util.List;

import mirror.core.engine.base.repo.naming.NameResolver;
import org.eclipse.jgit.revwalk.RevCommit;
import org.tmatesoft.translator.command.PathResolver;

/**
 * The ref changes a Git commit brings, with the commit's message, author and date.
 */
public class ChangeSet {

    private final RevCommit commit;
    private final List changes;

    public ChangeSet(RevCommit commit, List changes) {
        this.commit = commit;
        this.changes = changes;
    }

    /**
     * The message is the same whatever branch the changes go to.
     */
    public String getMessage(PathResolver resolver) {
        return commit.getFullMessage();
    }

    public String getAuthor(NameResolver resolver) {
        return resolver.resolve(commit.getAuthorIdent());
    }

    public Date getDate() {
        return commit.getAuthorIdent().getWhen();
    }

    public List getChanges() {
        return changes;
    }
}
