package app.svn.commit;

import app.commit.SvnUrl;
import app.mibelio.core.PathIndex;

import java.util.Date;

import org.eclipse.jgit.lib.PersonIdent;

/**
 * One SVN revision as the fetch sees it: its author, date and message, and the changed paths
 * relative to the fetched URL.
 */
public class ChangeInfo {

    private final long revision;
    private final String author;
    private final Date date;
    private final String message;
    private final PathIndex paths;
    private final SvnUrl location;
    private final boolean unresolvedCopy;

    public ChangeInfo(long revision, String author, Date date, String message, PathIndex paths,
            SvnUrl location, boolean unresolvedCopy) {
        this.revision = revision;
        this.author = author == null ? "(no author)" : author;
        this.date = date == null ? new Date(0) : date;
        this.message = message == null ? "" : message;
        this.paths = paths;
        this.location = location;
        this.unresolvedCopy = unresolvedCopy;
    }

    public long getRevision() {
        return revision;
    }

    public Date getDate() {
        return date;
    }

    public PersonIdent getAuthor() {
        return new PersonIdent(author, author, date, java.util.TimeZone.getTimeZone("UTC"));
    }

    public String getMessage() {
        return message;
    }

    public PathIndex getPaths() {
        return paths;
    }

    public PathIndex getIndex() {
        return paths;
    }

    public PathIndex getNodeIndex() {
        return paths;
    }

    public PathIndex getChanges() {
        return paths;
    }

    /**
     * Whether a path was copied from outside the fetched URL.
     */
    public boolean isUnresolvedCopy() {
        return unresolvedCopy;
    }

    public ChangeInfo getUrlResolver() {
        return this;
    }

    /**
     * The URL of a path relative to the fetched URL.
     */
    public SvnUrl resolve(String path, boolean encoded) {
        return path.isEmpty() ? location : location.appendPath(path, encoded);
    }

    /**
     * The changed paths, one per line.
     */
    public String getContent() {
        StringBuilder builder = new StringBuilder();
        for (String path : paths.getPaths()) {
            builder.append(paths.getNode(path).getKind()).append(' ').append(path);
            if (paths.getNode(path).getCopyPath() != null) {
                builder.append(" from ").append(paths.getNode(path).getCopyPath()).append(':')
                        .append(paths.getNode(path).getCopyRevision());
            }
            builder.append('\n');
        }
        return builder.toString();
    }
}
