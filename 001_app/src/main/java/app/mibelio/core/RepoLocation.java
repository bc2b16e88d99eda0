/*
 * Describes an SVN repository reached through a file path, holding its URL, the path as given and
 * an optional revision string. open resolves the path against a payload directory, turns the file
 * into a URL and, when a revision is given, appends it to the URL as an extra path segment.
 */
package app.mibelio.core;

import app.commit.SvnUrl;
import app.mibelio.errors.AppException;

import java.io.File;
import java.io.IOException;

import lombok.SneakyThrows;

import org.tmatesoft.svn.core.internal.util.SVNPathUtil;

/**
 * SVN repository location.
 */
public class RepoLocation implements SvnUrlProvider {

    private final SvnUrl root;
    private final String relativePath;
    private final String revision;

    /**
     * relativePath keeps the path as passed rather than the resolved file; a null revision leaves
     * the URL unchanged and is stored as null.
     */
    public static RepoLocation open(File payloadDir, String path, String revision) {
        File file = resolveFile(payloadDir, path);
        SvnUrl url = toLocation(file);
        url = appendPath(url, revision);
        return new RepoLocation(url, path, revision);
    }

    private static SvnUrl appendPath(SvnUrl url, String revision) {
        if (revision == null) {
            return url;
        }
        return url.appendPath(revision);
    }

    private RepoLocation(SvnUrl url, String relativePath, String rev) {
        this.root = url;
        this.relativePath = relativePath;
        this.revision = rev;
    }

    @Override
    public SvnUrl getRoot() {
        return root;
    }

    @Override
    public SvnUrl getBase() {
        return getRoot();
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }

    public String getRelativePath() {
        return relativePath;
    }

    public String getRevision() {
        return revision;
    }

    private static SvnUrl toLocation(File file) {
        return SvnUrl.fromFile(file);
    }


    @SneakyThrows
    private static File resolveFile(File payloadDir, String path) {
        try {
            // An absolute path is used as given; a relative one is resolved under payloadDir and
            // canonicalized, which removes "." and ".." segments.
            return SVNPathUtil.isAbsolute(path) ? new File(path) : new File(payloadDir, path).getCanonicalFile();
        } catch (IOException e) {
            throw AppException.wrap(e);
        }
    }

}
