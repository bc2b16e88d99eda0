// Stand-in for the SVN client library: a repository session, served by Subversion's command-line tools.
package org.tmatesoft.svn.core.io;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.tmatesoft.svn.core.ISVNLogEntryHandler;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLocationEntry;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNLogEntryPath;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNProperties;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.internal.cli.CommitRecorder;
import org.tmatesoft.svn.core.internal.cli.EditorReplayer;
import org.tmatesoft.svn.core.internal.cli.SvnCli;
import org.tmatesoft.svn.core.internal.cli.SvnCli.Xml;
import org.tmatesoft.svn.core.internal.util.SVNDate;
import org.tmatesoft.svn.core.internal.util.SVNPathUtil;

/**
 * A session at a location. Paths are relative to the location, or to the repository root when
 * they start with "/". A negative revision means the latest one. Each call runs svn, svnmucc or
 * svnadmin; nothing stays open between calls. Open one with {@link SVNRepositoryFactory#create}.
 */
public class SVNRepository {

    public static final long INVALID_REVISION = -1;

    protected final SvnCli cli = new SvnCli();
    private SVNURL location;
    private SVNURL root;
    private String uuid;

    protected SVNRepository(SVNURL location) {
        this.location = location;
    }

    public SVNURL getLocation() {
        return location;
    }

    /** Moves the session; the known root and UUID are kept while the new location is below the root. */
    public void setLocation(SVNURL url, boolean forceReconnect) throws SVNException {
        if (root != null && !SVNPathUtil.isAncestor(root.toString(), url.toString())) {
            root = null;
            uuid = null;
        }
        location = url;
    }

    /** The root URL; without forceConnection it is null until the session has learnt it. */
    public SVNURL getRepositoryRoot(boolean forceConnection) throws SVNException {
        if (root == null && forceConnection) {
            connect();
        }
        return root;
    }

    public String getRepositoryUUID(boolean forceConnection) throws SVNException {
        if (uuid == null && forceConnection) {
            connect();
        }
        return uuid;
    }

    /** User name and password for the tools; null for none. */
    public void setAuthenticationManager(ISVNAuthenticationManager authenticationManager) {
        cli.setAuthenticationManager(authenticationManager);
    }

    /** Nothing to close: each call ran its own process. */
    public void closeSession() {
    }

    public long getLatestRevision() throws SVNException {
        return Long.parseLong(info(getRepositoryRoot(true), -1, "empty").get(0).attr("revision"));
    }

    public SVNNodeKind checkPath(String path, long revision) throws SVNException {
        try {
            return SVNNodeKind.parseKind(info(url(path), revision, "empty").get(0).attr("kind"));
        } catch (SVNException e) {
            if (e.getErrorMessage().getErrorCode() == SVNErrorCode.FS_NOT_FOUND) {
                return SVNNodeKind.NONE;
            }
            throw e;
        }
    }

    /** The node at path, or null when there is none. */
    public SVNDirEntry info(String path, long revision) throws SVNException {
        try {
            Xml entry = info(url(path), revision, "empty").get(0);
            return dirEntry(entry, SVNPathUtil.tail(url(path).getPath()));
        } catch (SVNException e) {
            if (e.getErrorMessage().getErrorCode() == SVNErrorCode.FS_NOT_FOUND) {
                return null;
            }
            throw e;
        }
    }

    /**
     * Adds the children of the directory at path to entries and returns the directory's own entry.
     * Commit messages are not read. A missing path fails with FS_NOT_FOUND.
     */
    public SVNDirEntry getDir(String path, long revision, boolean includeCommitMessages,
                              Collection<SVNDirEntry> entries) throws SVNException {
        List<Xml> nodes = info(url(path), revision, "immediates");
        for (Xml child : nodes.subList(1, nodes.size())) {
            SVNURL childUrl = SVNURL.parseURIEncoded(child.childText("url"));
            entries.add(dirEntry(child, SVNPathUtil.tail(childUrl.getPath())));
        }
        return dirEntry(nodes.get(0), "");
    }

    /** The children of the directory at path (added to entries when given); its properties go to properties. */
    public Collection<SVNDirEntry> getDir(String path, long revision, SVNProperties properties,
                                          Collection<SVNDirEntry> entries) throws SVNException {
        Collection<SVNDirEntry> result = entries == null ? new ArrayList<>() : entries;
        getDir(path, revision, false, result);
        if (properties != null) {
            readProperties(url(path), revision, properties);
        }
        return result;
    }

    /** Writes the file's text (without keyword expansion) to out and returns the revision read. */
    public long getFile(String path, long revision, SVNProperties properties, OutputStream out)
            throws SVNException {
        long actual = revision < 0 ? getLatestRevision() : revision;
        if (out != null) {
            cli.svnTo(out, "cat", "--ignore-keywords", SvnCli.target(url(path), actual));
        }
        if (properties != null) {
            readProperties(url(path), actual, properties);
        }
        return actual;
    }

    /** The log entries of the paths from start to end, in that order, added to entries when given. */
    public Collection<SVNLogEntry> log(String[] paths, Collection<SVNLogEntry> entries, long startRevision,
                                       long endRevision, boolean changedPath, boolean strictNode)
            throws SVNException {
        Collection<SVNLogEntry> result = entries == null ? new ArrayList<>() : entries;
        log(paths, startRevision, endRevision, changedPath, strictNode, 0, result::add);
        return result;
    }

    /**
     * Passes the log entries of the paths from start to end, in that order, to the handler; at most
     * limit entries when limit is positive. strictNode stops at copies. Returns the count.
     */
    public long log(String[] paths, long startRevision, long endRevision, boolean changedPath, boolean strictNode,
                    long limit, ISVNLogEntryHandler handler) throws SVNException {
        long peg = startRevision < 0 || endRevision < 0 ? -1 : Math.max(startRevision, endRevision);
        List<String> args = new ArrayList<>(List.of("log", "--xml", "-r",
                revision(startRevision) + ":" + revision(endRevision)));
        if (changedPath) {
            args.add("-v");
        }
        if (strictNode) {
            args.add("--stop-on-copy");
        }
        if (limit > 0) {
            args.add("--limit=" + limit);
        }
        if (paths == null || paths.length <= 1) {
            args.add(SvnCli.target(url(paths == null || paths.length == 0 ? "" : paths[0]), peg));
        } else {
            args.add(SvnCli.target(location, peg));
            args.addAll(List.of(paths));
        }
        long count = 0;
        for (Xml entry : cli.svnXml(args.toArray(new String[0])).children("logentry")) {
            Map<String, SVNLogEntryPath> changed = new LinkedHashMap<>();
            Xml pathsElement = entry.child("paths");
            for (Xml path : pathsElement == null ? List.<Xml>of() : pathsElement.children("path")) {
                String copyRevision = path.attr("copyfrom-rev");
                changed.put(path.text(), new SVNLogEntryPath(path.text(), path.attr("action").charAt(0),
                        path.attr("copyfrom-path"), copyRevision == null ? -1 : Long.parseLong(copyRevision),
                        SVNNodeKind.parseKind(path.attr("kind"))));
            }
            String date = entry.childText("date");
            handler.handleLogEntry(new SVNLogEntry(changed, Long.parseLong(entry.attr("revision")),
                    entry.childText("author"), date == null ? null : SVNDate.parseDate(date), entry.childText("msg")));
            count++;
        }
        return count;
    }

    /**
     * Where the node at path@pegRevision was in each of the revisions, as absolute paths; revisions
     * where it was not are left out.
     */
    public Collection<SVNLocationEntry> getLocations(String path, Collection<SVNLocationEntry> entries,
                                                     long pegRevision, long[] revisions) throws SVNException {
        Collection<SVNLocationEntry> result = entries == null ? new ArrayList<>() : entries;
        String rootPath = getRepositoryRoot(true).getPath();
        for (long revision : revisions) {
            try {
                Xml entry = cli.svnXml("info", "--xml", "-r", String.valueOf(revision),
                        SvnCli.target(url(path), pegRevision)).child("entry");
                String nodePath = SVNURL.parseURIEncoded(entry.childText("url")).getPath();
                result.add(new SVNLocationEntry(revision, "/" + SVNPathUtil.getRelativePath(rootPath, nodePath)));
            } catch (SVNException e) {
                if (e.getErrorMessage().getErrorCode().isAuthentication()) {
                    throw e;
                }
            }
        }
        return result;
    }

    public SVNProperties getRevisionProperties(long revision, SVNProperties properties) throws SVNException {
        SVNProperties result = properties == null ? new SVNProperties() : properties;
        Xml revprops = cli.svnXml("proplist", "--revprop", "-v", "--xml", "-r", revision(revision),
                getRepositoryRoot(true).toString()).child("revprops");
        result.asMap().putAll(SvnCli.properties(revprops).asMap());
        return result;
    }

    /** Sets (or with null, deletes) a revision property; the server's pre-revprop-change hook must allow it. */
    public void setRevisionPropertyValue(long revision, String name, SVNPropertyValue value) throws SVNException {
        String rootUrl = getRepositoryRoot(true).toString();
        if (value == null) {
            cli.svn("propdel", "--revprop", "-r", revision(revision), name, rootUrl);
            return;
        }
        File file = SvnCli.tempFile(value.toBytes());
        try {
            cli.svn("propset", "--revprop", "-r", revision(revision), name, "-F", file.getPath(), rootUrl);
        } finally {
            file.delete();
        }
    }

    /**
     * Sets svn:author or svn:date given to the commit editor, after the commit (svnmucc refuses them).
     * A remote server without a pre-revprop-change hook keeps its own value: then false.
     */
    protected boolean setCommitRevisionProperty(long revision, String name, SVNPropertyValue value)
            throws SVNException {
        try {
            setRevisionPropertyValue(revision, name, value);
            return true;
        } catch (SVNException e) {
            if (e.getErrorMessage().getErrorCode().isAuthentication()) {
                throw e;
            }
            return false;
        }
    }

    /** Status: like update, but without file texts; closeFile gets each file's MD5 checksum. */
    public void status(long revision, String target, SVNDepth depth, ISVNReporterBaton reporter, ISVNEditor editor)
            throws SVNException {
        replayer(location, revision, target, false).run(reporter, editor);
    }

    /**
     * Drives editor from the state the reporter describes to the location at revision. Copy-from
     * arguments are never sent; depth is taken from the report.
     */
    public void update(long revision, String target, SVNDepth depth, boolean sendCopyFromArgs,
                       ISVNReporterBaton reporter, ISVNEditor editor) throws SVNException {
        replayer(location, revision, target, true).run(reporter, editor);
    }

    /** A switch: drives editor from the state the reporter describes (at this location) to url at revision. */
    public void update(SVNURL url, long revision, String target, SVNDepth depth, ISVNReporterBaton reporter,
                       ISVNEditor editor) throws SVNException {
        replayer(url, revision, target, true).run(reporter, editor);
    }

    /**
     * An editor whose edit becomes one svnmucc commit at closeEdit, which returns the new revision
     * with its author and date. Paths are relative to the location. Locks and the mediator are not
     * used. svn:author and svn:date in revisionProperties are set after the commit.
     */
    public ISVNEditor getCommitEditor(String message, Map<String, String> locks, boolean keepLocks,
                                      SVNProperties revisionProperties, ISVNWorkspaceMediator mediator)
            throws SVNException {
        return new CommitRecorder(cli, location, getRepositoryRoot(true), message,
                revisionProperties == null ? new SVNProperties() : revisionProperties, this::setCommitRevisionProperty);
    }

    private EditorReplayer replayer(SVNURL url, long revision, String target, boolean sendText) throws SVNException {
        if (target != null && !target.isEmpty()) {
            throw SVNException.create(SVNErrorCode.BASE,
                    "Only a whole-location update is served, not target '" + target + "'");
        }
        return new EditorReplayer(cli, location, url, revision < 0 ? getLatestRevision() : revision, sendText);
    }

    private void connect() throws SVNException {
        SVNURL url = location;
        while (true) {
            try {
                Xml repository = info(url, -1, "empty").get(0).child("repository");
                root = SVNURL.parseURIEncoded(repository.childText("root"));
                uuid = repository.childText("uuid");
                return;
            } catch (SVNException e) {
                if (e.getErrorMessage().getErrorCode() != SVNErrorCode.FS_NOT_FOUND || url.getPath().isEmpty()) {
                    throw e;
                }
                url = url.removePathTail();
            }
        }
    }

    private List<Xml> info(SVNURL url, long revision, String depth) throws SVNException {
        return cli.svnXml("info", "--xml", "--depth", depth, SvnCli.target(url, revision)).children("entry");
    }

    private void readProperties(SVNURL url, long revision, SVNProperties into) throws SVNException {
        SVNProperties found = cli.properties(List.of(SvnCli.target(url, revision))).get(url.toString());
        if (found != null) {
            into.asMap().putAll(found.asMap());
        }
    }

    private SVNURL url(String path) throws SVNException {
        if (path == null || path.isEmpty()) {
            return location;
        }
        return (path.startsWith("/") ? getRepositoryRoot(true) : location).appendPath(path, false);
    }

    private static String revision(long revision) {
        return revision < 0 ? "HEAD" : String.valueOf(revision);
    }

    private static SVNDirEntry dirEntry(Xml entry, String relativePath) throws SVNException {
        Xml commit = entry.child("commit");
        String size = entry.attr("size");
        String date = commit.childText("date");
        return new SVNDirEntry(SVNURL.parseURIEncoded(entry.childText("url")), relativePath,
                SVNNodeKind.parseKind(entry.attr("kind")), size == null ? -1 : Long.parseLong(size),
                Long.parseLong(commit.attr("revision")), date == null ? null : SVNDate.parseDate(date),
                commit.childText("author"));
    }
}
