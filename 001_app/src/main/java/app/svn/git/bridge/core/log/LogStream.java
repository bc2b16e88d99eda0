package app.svn.git.bridge.core.log;

import app.commit.BranchRevision;
import app.commit.SvnUrl;
import app.mibelio.core.EditNode;
import app.mibelio.core.ObjectCache;
import app.mibelio.core.PathIndex;
import app.mibelio.core.options.SvnOptions;
import app.svn.commit.ChangeInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNLogEntryPath;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.io.SVNRepository;

/**
 * The log of a URL over a revision range, read at once, with the changed paths made relative to
 * the URL. Paths outside the URL are left out; a copy from outside it makes the entry an
 * unresolved copy.
 * Revisions before a copy that made the URL's directory are read at the copy source.
 */
public class LogStream {

    private final List<ChangeInfo> entries = new ArrayList<ChangeInfo>();
    private final TreeMap<Long, SVNURL> copiedFrom = new TreeMap<Long, SVNURL>();

    /**
     * @param prefix the path of the URL inside its repository, "" or "/path"
     */
    public LogStream(SVNRepository repository, SvnUrl location, String prefix, long start, long end)
            throws SVNException {
        List<SVNLogEntry> log = new ArrayList<SVNLogEntry>();
        repository.log(new String[] {""}, start, end, true, false, 0, log::add);
        // The log follows copies. When the URL is missing where the log starts, the revisions
        // before the one that copied its directory are read relative to the copy source;
        // otherwise what came before is the URL's own.
        String path = prefix;
        SvnUrl url = location;
        for (int i = log.size() - 1; i >= 0; i--) {
            entries.add(0, toEntry(log.get(i), url, path));
            SVNLogEntryPath copy = log.get(i).getChangedPaths().get(path);
            if (copy != null && copy.getCopyPath() != null
                    && repository.checkPath("", start) == SVNNodeKind.NONE) {
                path = copy.getCopyPath();
                url = SvnUrl.wrap(repository.getRepositoryRoot(true).appendPath(path.substring(1), false));
                copiedFrom.put(log.get(i).getRevision(), url.getUrl());
            }
        }
    }

    /**
     * Where the URL's directory was at a revision before a copy made it, or null when it was at
     * the URL.
     */
    public SVNURL locationAt(long revision) {
        Map.Entry<Long, SVNURL> copy = copiedFrom.higherEntry(revision);
        return copy == null ? null : copy.getValue();
    }

    /**
     * The log of url from the revision of from up to end.
     */
    public LogStream(ObjectCache cache, long end, long tailStart, BranchRevision from, SvnUrl url, String uuid,
            String relativePath, long baseStart, long baseEnd, SvnOptions options, boolean strict)
            throws SVNException {
        this(cache.openRepository(url, true), url,
                prefixOf(cache.openRepository(url, true), url), Math.max(0, from.getRevision()), end);
    }

    public LogIterator getIterator() {
        return new LogIterator(entries);
    }

    public LogIterator entries() {
        return getIterator();
    }

    private static String prefixOf(SVNRepository repository, SvnUrl url) throws SVNException {
        String root = repository.getRepositoryRoot(true).toDecodedString();
        String path = url.toDecodedString().substring(root.length());
        return path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
    }

    private static ChangeInfo toEntry(SVNLogEntry entry, SvnUrl location, String prefix) {
        PathIndex index = new PathIndex();
        boolean unresolved = false;
        for (SVNLogEntryPath changed : entry.getChangedPaths().values()) {
            String path = relative(changed.getPath(), prefix);
            if (path == null) {
                continue;
            }
            String copyPath = changed.getCopyPath() == null ? null : relative(changed.getCopyPath(), prefix);
            if (changed.getCopyPath() != null && copyPath == null) {
                unresolved = true;
            }
            EditNode node = new EditNode(path, entry.getRevision(), copyPath,
                    copyPath == null ? -1 : changed.getCopyRevision(), changed.getType(),
                    changed.getKind() == SVNNodeKind.FILE);
            if (changed.getKind() == SVNNodeKind.FILE || changed.getKind() == SVNNodeKind.DIR) {
                node.setFile(changed.getKind() == SVNNodeKind.FILE);
            }
            index.add(node);
        }
        return new ChangeInfo(entry.getRevision(), entry.getAuthor(), entry.getDate(), entry.getMessage(), index,
                location, unresolved);
    }

    /**
     * The path relative to prefix, or null when it is outside.
     */
    private static String relative(String absolute, String prefix) {
        if (absolute.equals(prefix) || (prefix.isEmpty() && absolute.equals("/"))) {
            return "";
        }
        if (absolute.startsWith(prefix + "/")) {
            return absolute.substring(prefix.length() + 1);
        }
        return null;
    }
}
