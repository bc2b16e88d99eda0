/*
 * Locates its SVN origin among the configured remotes by asking each remote's layout to resolve
 * the recorded URL.
 */
package app.mibelio.core;

import java.util.Collection;
import java.util.Date;

import app.commit.Ancestor;
import app.commit.SvnUrl;

/**
 * The SVN origin of a commit: the URL of its branch, the revision and its date.
 */
public class BlobRecord implements SvnEntryLocator {

    private final SvnUrl url;
    private final long revision;
    private final Date date;

    public BlobRecord(SvnUrl url, long revision, Date date) {
        this.url = url;
        this.revision = revision;
        this.date = date;
    }

    public long getRevision() {
        return revision;
    }

    public SvnUrl getUrl() {
        return url;
    }

    public Date getDate() {
        return date;
    }

    @Override
    public BranchInfo findBranch(Collection<BranchInfo> remotes) {
        // Returns the first remote, in the collection's iteration order, whose layout resolves the
        // URL; null when none does, including for an empty collection.
        for (BranchInfo remote : remotes) {
            if (locateIn(remote) != null) {
                return remote;
            }
        }
        return null;
    }

    @Override
    public Ancestor locateIn(BranchInfo branch) {
        return MibeLioRepository.resolveSvnPath(url, branch);
    }

    @Override
    public String toString() {
        // Prints url@revision, then the date as milliseconds since the epoch.
        return url + "@" + revision + " " + date.getTime();
    }
}
