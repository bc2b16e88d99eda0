// Stand-in for the SVN client library: turns one commit edit into one svnmucc run.
package org.tmatesoft.svn.core.internal.cli;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNProperties;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.SVNRevisionProperty;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.util.SVNDate;
import org.tmatesoft.svn.core.internal.util.SVNPathUtil;
import org.tmatesoft.svn.core.io.ISVNEditor;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;

/**
 * A commit editor that records the edit as svnmucc actions (mkdir, cp, put, rm, propsetf, propdel)
 * and commits them in one revision at closeEdit, based on the lowest revision the edit opened
 * (so a node changed since then fails with FS_TXN_OUT_OF_DATE). File text follows the
 * {@link SVNDiffWindow} contract. A copy source is a URL or a path from the repository root. An
 * edit without changes commits a revision that only deletes a property nobody sets from the
 * location. svn:author and svn:date in the revision properties are set after the commit, other
 * svn: ones are ignored, the rest go with the commit.
 */
public final class CommitRecorder implements ISVNEditor {

    private static final Pattern COMMITTED = Pattern.compile("r(\\d+) committed by (.*) at (\\S+)");

    /** Sets a revision property after the commit; false when the server refused it. */
    public interface RevisionPropertySetter {
        boolean set(long revision, String name, SVNPropertyValue value) throws SVNException;
    }

    private static final class OpenFile {
        final boolean needsText;
        final List<String> propertyActions = new ArrayList<>();
        File text;
        OutputStream out;

        OpenFile(boolean needsText) {
            this.needsText = needsText;
        }
    }

    private final SvnCli cli;
    private final SVNURL location;
    private final SVNURL root;
    private final String message;
    private final SVNProperties revisionProperties;
    private final RevisionPropertySetter revisionPropertySetter;
    private final List<String> actions = new ArrayList<>();
    private final Deque<String> dirs = new ArrayDeque<>();
    private final Map<String, OpenFile> files = new HashMap<>();
    private final List<File> tempFiles = new ArrayList<>();
    private long baseRevision = -1;

    public CommitRecorder(SvnCli cli, SVNURL location, SVNURL root, String message,
                          SVNProperties revisionProperties, RevisionPropertySetter revisionPropertySetter) {
        this.cli = cli;
        this.location = location;
        this.root = root;
        this.message = message == null ? "" : message.replace("\r\n", "\n").replace('\r', '\n');
        this.revisionProperties = revisionProperties;
        this.revisionPropertySetter = revisionPropertySetter;
    }

    @Override
    public void targetRevision(long revision) {
    }

    @Override
    public void openRoot(long revision) {
        base(revision);
        dirs.push("");
    }

    @Override
    public void deleteEntry(String path, long revision) throws SVNException {
        base(revision);
        actions.add("rm");
        actions.add(url(path));
    }

    @Override
    public void absentDir(String path) {
    }

    @Override
    public void absentFile(String path) {
    }

    @Override
    public void addDir(String path, String copyFromPath, long copyFromRevision) throws SVNException {
        if (copyFromPath != null) {
            actions.addAll(List.of("cp", String.valueOf(copyFromRevision), copySource(copyFromPath), url(path)));
        } else {
            actions.addAll(List.of("mkdir", url(path)));
        }
        dirs.push(path);
    }

    @Override
    public void openDir(String path, long revision) {
        base(revision);
        dirs.push(path);
    }

    @Override
    public void changeDirProperty(String name, SVNPropertyValue value) throws SVNException {
        actions.addAll(propertyActions(dirs.peek(), name, value));
    }

    @Override
    public void closeDir() {
        dirs.pop();
    }

    @Override
    public void addFile(String path, String copyFromPath, long copyFromRevision) throws SVNException {
        if (copyFromPath != null) {
            actions.addAll(List.of("cp", String.valueOf(copyFromRevision), copySource(copyFromPath), url(path)));
        }
        files.put(path, new OpenFile(copyFromPath == null));
    }

    @Override
    public void openFile(String path, long revision) {
        base(revision);
        files.put(path, new OpenFile(false));
    }

    @Override
    public void changeFileProperty(String path, String propertyName, SVNPropertyValue propertyValue)
            throws SVNException {
        files.get(path).propertyActions.addAll(propertyActions(path, propertyName, propertyValue));
    }

    @Override
    public void applyTextDelta(String path, String baseChecksum) throws SVNException {
        OpenFile file = files.get(path);
        file.text = temp(new byte[0]);
        try {
            file.out = new FileOutputStream(file.text);
        } catch (IOException e) {
            throw SvnCli.ioError(e);
        }
    }

    /**
     * The diff window is not read: bytes written to the returned stream become the file's whole
     * text, whereas the SVN client library's editors take the window's new data on this stream and
     * apply the window's instructions to the base text.
     */
    @Override
    public OutputStream textDeltaChunk(String path, SVNDiffWindow diffWindow) {
        return files.get(path).out;
    }

    @Override
    public void textDeltaEnd(String path) throws SVNException {
        try {
            files.get(path).out.close();
        } catch (IOException e) {
            throw SvnCli.ioError(e);
        }
    }

    /** Verifies the text against textChecksum (MD5) when both are given. */
    @Override
    public void closeFile(String path, String textChecksum) throws SVNException {
        OpenFile file = files.remove(path);
        if (file.text != null && textChecksum != null) {
            try {
                String actual = EditorReplayer.md5(Files.readAllBytes(file.text.toPath()));
                if (!actual.equalsIgnoreCase(textChecksum)) {
                    throw SVNException.create(SVNErrorCode.CHECKSUM_MISMATCH, "Checksum mismatch for '" + path
                            + "': expected " + textChecksum + ", actual " + actual);
                }
            } catch (IOException e) {
                throw SvnCli.ioError(e);
            }
        }
        if (file.text != null || file.needsText) {
            File text = file.text != null ? file.text : temp(new byte[0]);
            actions.addAll(List.of("put", text.getPath(), url(path)));
        }
        actions.addAll(file.propertyActions);
    }

    @Override
    public SVNCommitInfo closeEdit() throws SVNException {
        try {
            if (actions.isEmpty()) {
                actions.addAll(List.of("propdel", "svn-stand-in:empty-commit", location.toString()));
            }
            List<String> args = new ArrayList<>(List.of("-U", location.toString(),
                    "-F", temp(message.getBytes(StandardCharsets.UTF_8)).getPath()));
            if (baseRevision >= 0) {
                args.addAll(List.of("-r", String.valueOf(baseRevision)));
            }
            for (String name : revisionProperties.nameSet()) {
                if (!name.startsWith("svn:")) {
                    args.addAll(List.of("--with-revprop", name + "=" + revisionProperties.getStringValue(name)));
                }
            }
            args.addAll(List.of("-X", temp(String.join("\n", actions).getBytes(StandardCharsets.UTF_8)).getPath()));
            String output = cli.svnmucc(args.toArray(new String[0]));
            Matcher matcher = COMMITTED.matcher(output);
            if (!matcher.find()) {
                throw SVNException.create(SVNErrorCode.BASE, "Unexpected svnmucc output: " + output);
            }
            long revision = Long.parseLong(matcher.group(1));
            String author = matcher.group(2).equals("(no author)") ? null : matcher.group(2);
            String date = matcher.group(3);
            SVNPropertyValue newAuthor = revisionProperties.getSVNPropertyValue(SVNRevisionProperty.AUTHOR);
            if (newAuthor != null && revisionPropertySetter.set(revision, SVNRevisionProperty.AUTHOR, newAuthor)) {
                author = newAuthor.toString();
            }
            SVNPropertyValue newDate = revisionProperties.getSVNPropertyValue(SVNRevisionProperty.DATE);
            if (newDate != null && revisionPropertySetter.set(revision, SVNRevisionProperty.DATE, newDate)) {
                date = newDate.toString();
            }
            return new SVNCommitInfo(revision, author, SVNDate.parseDate(date));
        } finally {
            abortEdit();
        }
    }

    /**
     * Only closeEdit runs svnmucc, so nothing has reached the server before this point. Unlike the
     * SVN client library, whose abortEdit aborts the server-side commit transaction, this only
     * closes open text streams, deletes the temp files and drops the recorded actions. closeEdit
     * also calls it in its finally block.
     */
    @Override
    public void abortEdit() {
        for (OpenFile file : files.values()) {
            try {
                if (file.out != null) {
                    file.out.close();
                }
            } catch (IOException e) {
                // the file is deleted below
            }
        }
        tempFiles.forEach(File::delete);
        tempFiles.clear();
        files.clear();
        actions.clear();
    }

    private void base(long revision) {
        if (revision >= 0 && (baseRevision < 0 || revision < baseRevision)) {
            baseRevision = revision;
        }
    }

    private String url(String path) throws SVNException {
        return location.appendPath(path, false).toString();
    }

    private String copySource(String copyFromPath) throws SVNException {
        return SVNPathUtil.isURL(copyFromPath) ? SVNURL.parseURIEncoded(copyFromPath).toString()
                : root.appendPath(copyFromPath, false).toString();
    }

    private List<String> propertyActions(String path, String name, SVNPropertyValue value) throws SVNException {
        if (value == null) {
            return List.of("propdel", name, url(path));
        }
        return List.of("propsetf", name, temp(value.toBytes()).getPath(), url(path));
    }

    private File temp(byte[] contents) throws SVNException {
        File file = SvnCli.tempFile(contents);
        tempFiles.add(file);
        return file;
    }
}
