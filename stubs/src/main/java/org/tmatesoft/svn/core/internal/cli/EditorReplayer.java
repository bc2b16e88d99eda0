// Stand-in for the SVN client library: serves update, switch and status from the command-line tools.
package org.tmatesoft.svn.core.internal.cli;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNProperties;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.cli.SvnCli.Xml;
import org.tmatesoft.svn.core.internal.util.SVNPathUtil;
import org.tmatesoft.svn.core.io.ISVNEditor;
import org.tmatesoft.svn.core.io.ISVNReporter;
import org.tmatesoft.svn.core.io.ISVNReporterBaton;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;

/**
 * Records what the caller reports it has, works out the changes to the target tree with
 * "svn diff --summarize" (or "svn info --depth" for what the caller lacks), and drives the
 * caller's editor with them: parents before children, a replace as delete then add, all
 * properties of added nodes, property differences of changed ones, and file texts as full-text
 * windows (in status mode only each file's MD5 checksum, at closeFile). Copy-from arguments are
 * never sent.
 */
public final class EditorReplayer implements ISVNReporter {

    private static final Comparator<String> PATH_ORDER = Comparator.comparing(path -> path.replace('/', '\0'));

    private final SvnCli cli;
    private final SVNURL source;
    private final SVNURL target;
    private final long revision;
    private final boolean sendText;
    private final Map<String, Report> reports = new TreeMap<>(PATH_ORDER);
    private final Map<String, Change> changes = new TreeMap<>(PATH_ORDER);
    private boolean aborted;

    /** What the caller has at path: url@revision, or nothing when url is null. */
    private static final class Report {
        final String path;
        final SVNURL url;
        final long revision;
        final SVNDepth depth;
        final boolean startEmpty;

        Report(String path, SVNURL url, long revision, SVNDepth depth, boolean startEmpty) {
            this.path = path;
            this.url = url;
            this.revision = revision;
            this.depth = depth;
            this.startEmpty = startEmpty;
        }
    }

    /** A change at path: 'A'dded, 'D'eleted, 'R'eplaced or 'M'odified (text and/or properties). */
    private static final class Change {
        final char action;
        final SVNNodeKind kind;
        final boolean text;
        final boolean props;
        final Report report;

        Change(char action, SVNNodeKind kind, boolean text, boolean props, Report report) {
            this.action = action;
            this.kind = kind;
            this.text = text;
            this.props = props;
            this.report = report;
        }
    }

    /**
     * @param source   the session location, where reported paths are
     * @param target   the tree to reach (the source, or the switch URL)
     * @param revision the target revision
     */
    public EditorReplayer(SvnCli cli, SVNURL source, SVNURL target, long revision, boolean sendText) {
        this.cli = cli;
        this.source = source;
        this.target = target;
        this.revision = revision;
        this.sendText = sendText;
    }

    /**
     * The lockToken argument is ignored, so a lock token the caller reports never reaches the
     * tools. SVNKit, by contrast, passes each reported lock token to the server with the report.
     */
    @Override
    public void setPath(String path, String lockToken, long revision, SVNDepth depth, boolean startEmpty)
            throws SVNException {
        reports.put(path, new Report(path, source.appendPath(path, false), revision,
                depth == null ? SVNDepth.INFINITY : depth, startEmpty));
    }

    @Override
    public void deletePath(String path) {
        reports.put(path, new Report(path, null, -1, SVNDepth.INFINITY, false));
    }

    /**
     * As in setPath, the lock token is dropped here, while SVNKit sends it with the linked path.
     */
    @Override
    public void linkPath(SVNURL url, String path, String lockToken, long revision, SVNDepth depth,
                         boolean startEmpty) {
        reports.put(path, new Report(path, url, revision, depth == null ? SVNDepth.INFINITY : depth, startEmpty));
    }

    /**
     * This body is empty. The editor is driven by run once baton.report returns, whether or not
     * the baton called this. In SVNKit, finishReport ends the report to the server, which then
     * drives the editor.
     */
    @Override
    public void finishReport() {
    }

    @Override
    public void abortReport() {
        aborted = true;
    }

    /** Takes the report from the baton and drives the editor; an aborted report drives nothing. */
    public void run(ISVNReporterBaton baton, ISVNEditor editor) throws SVNException {
        baton.report(this);
        Report root = reports.get("");
        if (aborted) {
            return;
        }
        if (root == null || root.url == null) {
            throw SVNException.create(SVNErrorCode.BASE, "The report does not describe the root");
        }
        if (!root.startEmpty && kind(root.url, root.revision) != SVNNodeKind.DIR) {
            throw SVNException.create(SVNErrorCode.FS_PATH_SYNTAX, "Cannot replace a directory from within");
        }
        for (Report report : reports.values()) {
            if (report.depth != SVNDepth.EXCLUDE) {
                collectChanges(report);
            }
        }
        drive(editor, root);
    }

    private void collectChanges(Report report) throws SVNException {
        SVNURL reportTarget = target.appendPath(report.path, false);
        String depth = report.depth == SVNDepth.UNKNOWN ? "infinity" : report.depth.getName();
        if (report.url == null || report.startEmpty) {
            List<Xml> nodes;
            try {
                nodes = cli.svnXml("info", "--xml", "--depth", depth, SvnCli.target(reportTarget, revision))
                        .children("entry");
            } catch (SVNException e) {
                if (e.getErrorMessage().getErrorCode() != SVNErrorCode.FS_NOT_FOUND) {
                    throw e;
                }
                if (report.url != null) {
                    add(report, report.path, 'D', SVNNodeKind.NONE, false, false);
                }
                return;
            }
            for (Xml node : nodes) {
                String path = localPath(report, reportTarget, node.childText("url"));
                boolean self = path.equals(report.path);
                add(report, path, self && report.url != null ? 'M' : 'A', SVNNodeKind.parseKind(node.attr("kind")),
                        false, true);
            }
            return;
        }
        Xml diff = cli.svnXml("diff", "--summarize", "--xml", "--depth", depth,
                SvnCli.target(report.url, report.revision), SvnCli.target(reportTarget, revision));
        for (Xml item : diff.child("paths").children("path")) {
            String path = localPath(report, report.url, item.text());
            SVNNodeKind kind = SVNNodeKind.parseKind(item.attr("kind"));
            String action = item.attr("item");
            Change known = changes.get(path);
            if (action.equals("added") && known != null && known.action == 'D'
                    || action.equals("deleted") && known != null && known.action == 'A') {
                add(report, path, 'R', action.equals("added") ? kind : known.kind, false, true);
            } else if (action.equals("added") || action.equals("deleted")) {
                add(report, path, action.toUpperCase().charAt(0), kind, false, action.equals("added"));
            } else {
                add(report, path, 'M', kind, action.equals("modified") && kind == SVNNodeKind.FILE,
                        "modified".equals(item.attr("props")));
            }
        }
    }

    /** Keeps a change only when it belongs to the report nearest to its path; the root itself can only be 'M'. */
    private void add(Report report, String path, char action, SVNNodeKind kind, boolean text, boolean props) {
        if (owner(path) == report && (!path.isEmpty() || action == 'M')) {
            changes.put(path, new Change(action, kind, text, props, report));
        }
    }

    private Report owner(String path) {
        Report owner = null;
        for (Report report : reports.values()) {
            if (SVNPathUtil.isAncestor(report.path, path)) {
                owner = report;
            }
        }
        return owner;
    }

    private static String localPath(Report report, SVNURL base, String url) throws SVNException {
        String relative = SVNPathUtil.getRelativePath(base.getPath(), SVNURL.parseURIEncoded(url).getPath());
        return report.path.isEmpty() ? relative : relative.isEmpty() ? report.path : report.path + "/" + relative;
    }

    private void drive(ISVNEditor editor, Report root) throws SVNException {
        dropBelowDeletions();
        Map<String, SVNProperties> oldProps = new TreeMap<>();
        Map<String, SVNProperties> newProps = new TreeMap<>();
        readProperties(oldProps, newProps);
        editor.targetRevision(revision);
        editor.openRoot(root.revision);
        List<String> open = new ArrayList<>(List.of(""));
        for (Map.Entry<String, Change> entry : changes.entrySet()) {
            String path = entry.getKey();
            Change change = entry.getValue();
            if (path.isEmpty()) {
                sendProperties(editor, path, false, oldProps.get(path), newProps.get(path));
                continue;
            }
            while (!SVNPathUtil.isAncestor(open.get(open.size() - 1), path)) {
                editor.closeDir();
                open.remove(open.size() - 1);
            }
            String parent = SVNPathUtil.removeTail(path);
            for (String dir : intermediateDirs(open.get(open.size() - 1), parent)) {
                editor.openDir(dir, owner(dir).revision);
                open.add(dir);
            }
            boolean dir = change.kind == SVNNodeKind.DIR;
            if (change.action == 'D' || change.action == 'R') {
                editor.deleteEntry(path, change.report.revision);
            }
            if (change.action == 'D') {
                continue;
            }
            if (dir) {
                if (change.action == 'M') {
                    editor.openDir(path, change.report.revision);
                } else {
                    editor.addDir(path, null, -1);
                }
                open.add(path);
            } else if (change.action == 'M') {
                editor.openFile(path, change.report.revision);
            } else {
                editor.addFile(path, null, -1);
            }
            sendProperties(editor, path, !dir, oldProps.get(path), newProps.get(path));
            if (!dir) {
                String checksum = null;
                if (sendText && (change.text || change.action != 'M')) {
                    checksum = sendText(editor, path);
                } else if (!sendText) {
                    checksum = md5(text(path));
                }
                editor.closeFile(path, checksum);
            }
        }
        for (int i = open.size(); i > 0; i--) {
            editor.closeDir();
        }
        editor.closeEdit();
    }

    /** Drops changes below a deleted or replaced directory, except the additions into a replacement. */
    private void dropBelowDeletions() {
        String deleted = null;
        for (var iterator = changes.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<String, Change> entry = iterator.next();
            if (deleted != null && SVNPathUtil.isAncestor(deleted + "/", entry.getKey())) {
                if (entry.getValue().action == 'D' || changes.get(deleted).action == 'D') {
                    iterator.remove();
                }
                continue;
            }
            char action = entry.getValue().action;
            deleted = action == 'D' || action == 'R' ? entry.getKey() : null;
        }
    }

    private static List<String> intermediateDirs(String from, String to) {
        List<String> dirs = new ArrayList<>();
        for (String dir = to; !dir.equals(from) && !dir.isEmpty(); dir = SVNPathUtil.removeTail(dir)) {
            dirs.add(0, dir);
        }
        return dirs;
    }

    /** Reads the old and new properties of every change that needs them, a batch of targets per call. */
    private void readProperties(Map<String, SVNProperties> oldProps, Map<String, SVNProperties> newProps)
            throws SVNException {
        List<String> oldTargets = new ArrayList<>();
        List<String> newTargets = new ArrayList<>();
        Map<String, String> pathsByOldUrl = new TreeMap<>();
        Map<String, String> pathsByNewUrl = new TreeMap<>();
        for (Map.Entry<String, Change> entry : changes.entrySet()) {
            Change change = entry.getValue();
            if (change.action == 'D' || !change.props) {
                continue;
            }
            String relative = SVNPathUtil.getRelativePath(change.report.path, entry.getKey());
            SVNURL newUrl = target.appendPath(entry.getKey(), false);
            newTargets.add(SvnCli.target(newUrl, revision));
            pathsByNewUrl.put(newUrl.toString(), entry.getKey());
            if (change.action == 'M' && !change.report.startEmpty) {
                SVNURL oldUrl = change.report.url.appendPath(relative, false);
                oldTargets.add(SvnCli.target(oldUrl, change.report.revision));
                pathsByOldUrl.put(oldUrl.toString(), entry.getKey());
            }
        }
        cli.properties(oldTargets).forEach((url, props) -> oldProps.put(pathsByOldUrl.get(url), props));
        cli.properties(newTargets).forEach((url, props) -> newProps.put(pathsByNewUrl.get(url), props));
    }

    /**
     * Only differences in the versioned properties listed by "svn proplist" are sent. None of the
     * svn:entry: properties (committed revision, committed date, last author, repository UUID) are
     * sent, which SVNKit's update and status drives also pass through these editor calls.
     */
    private static void sendProperties(ISVNEditor editor, String path, boolean file, SVNProperties oldProps,
                                       SVNProperties newProps) throws SVNException {
        SVNProperties from = oldProps == null ? new SVNProperties() : oldProps;
        for (Map.Entry<String, SVNPropertyValue> change
                : from.compareTo(newProps == null ? new SVNProperties() : newProps).asMap().entrySet()) {
            if (file) {
                editor.changeFileProperty(path, change.getKey(), change.getValue());
            } else {
                editor.changeDirProperty(change.getKey(), change.getValue());
            }
        }
    }

    /** Sends the whole text in one window and returns its MD5 checksum. */
    private String sendText(ISVNEditor editor, String path) throws SVNException {
        byte[] bytes = text(path);
        editor.applyTextDelta(path, null);
        OutputStream out = editor.textDeltaChunk(path, new SVNDiffWindow(bytes.length));
        if (out != null) {
            try {
                out.write(bytes);
            } catch (IOException e) {
                throw SvnCli.ioError(e);
            }
        }
        editor.textDeltaEnd(path);
        return md5(bytes);
    }

    /** The file's text at the target revision, without keyword expansion. */
    private byte[] text(String path) throws SVNException {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        cli.svnTo(text, "cat", "--ignore-keywords", SvnCli.target(target.appendPath(path, false), revision));
        return text.toByteArray();
    }

    static String md5(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private SVNNodeKind kind(SVNURL url, long atRevision) throws SVNException {
        try {
            Xml entry = cli.svnXml("info", "--xml", "--depth", "empty", SvnCli.target(url, atRevision)).child("entry");
            return SVNNodeKind.parseKind(entry.attr("kind"));
        } catch (SVNException e) {
            if (e.getErrorMessage().getErrorCode() == SVNErrorCode.FS_NOT_FOUND) {
                return SVNNodeKind.NONE;
            }
            throw e;
        }
    }
}
