/*
 * Works out the trunk, branches and tags layout of a Subversion URL by listing directories through
 * SVNKit. fromSession probes the URL itself, then its parent when the URL ends in trunk, then its
 * grandparent when the parent ends in branches or tags. The first directory that holds a trunk
 * entry supplies the ref mappings. The result always carries a RepoTarget for the URL itself with
 * RefFilter.DEFAULT, plus either the detected layout target and a true flag, or null and false.
 */
package app.commit;

import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

import org.tmatesoft.svn.core.SVNAuthenticationException;
import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.internal.util.SVNPathUtil;
import org.tmatesoft.svn.core.io.SVNRepository;

import app.mibelio.core.AppLogger;
import app.mibelio.core.ObjectCache;
import app.mibelio.core.RefFilter;
import app.mibelio.errors.AppException;

public class SvnLayout {
    private final RepoTarget trunkRef;
    /**
     * Detected layout target, or null when none was found; both the branch getters and getTagRef
     * read it.
     */
    private final RepoTarget branchRef;
    private final boolean hasLayout;

    public static SvnLayout fromSession(BranchRevision location, SvnContext context) {
        return probeLayout(location.getBranch(), location.getRevision(), context);
    }

    /**
     * True if any exception in the cause chain is an SVNAuthenticationException.
     */
    public static boolean isAuthFailure(AppException e) {
        Throwable cause = e;
        while (cause != null) {
            if (cause instanceof SVNAuthenticationException)
                return true;

            cause = cause.getCause();
        }

        return false;
    }

    /**
     * Looks only at the first SVNException in the cause chain that has no cause of its own;
     * SVNExceptions wrapping another cause are passed over. It counts as fatal unless its code is
     * XML_MALFORMED, FS_NOT_FOUND or RA_DAV_REQUEST_FAILED, and a missing error message, or no
     * such exception, counts as not fatal.
     */
    public static boolean isFatalSvnError(AppException e) {
        Throwable cause = e;
        while (cause != null) {
            if (cause instanceof SVNException && cause.getCause() == null) {
                SVNErrorMessage message = ((SVNException) cause).getErrorMessage();
                if (message == null)
                    return false;

                SVNErrorCode code = message.getErrorCode();
                return !(code == SVNErrorCode.XML_MALFORMED) && !(code == SVNErrorCode.FS_NOT_FOUND) &&
                        !(code == SVNErrorCode.RA_DAV_REQUEST_FAILED);
            }

            cause = cause.getCause();
        }

        return false;
    }

    /**
     * Name checks ignore case, so Trunk or TRUNK match as well.
     */
    public static boolean isTrunkName(String name) {
        return "trunk".equalsIgnoreCase(name);
    }

    public static boolean isBranchesName(String name) {
        return "branches".equalsIgnoreCase(name);
    }

    public static boolean isTagsName(String name) {
        return "tags".equalsIgnoreCase(name);
    }

    private SvnLayout(RepoTarget trunkRef, RepoTarget branchRef, boolean hasLayout) {
        this.trunkRef = trunkRef;
        this.branchRef = branchRef;
        this.hasLayout = hasLayout;
    }

    public BranchRevision getRoot() {
        return trunkRef.getRepository();
    }

    public RefFilter getRootPath() {
        return trunkRef.getTarget();
    }

    public RepoTarget getTrunkRef() {
        return trunkRef;
    }

    public BranchRevision getBranchRef() {
        if (branchRef == null)
            return null;

        return branchRef.getRepository();
    }

    public RefFilter getBranchPath() {
        if (branchRef == null)
            return null;

        return branchRef.getTarget();
    }

    public RepoTarget getTagRef() {
        return branchRef;
    }

    public boolean hasLayoutFlag() {
        return hasLayout;
    }

    private static SvnLayout probeLayout(SvnUrl url, long revision, SvnContext context) {
        ObjectCache objectCache = ObjectCache.create(context);
        try {
            return probeLayout(url, revision, objectCache);
        } finally {
            // The cache is cleared whether probing returns or throws.
            objectCache.clear();
        }
    }

    private static SvnLayout probeLayout(SvnUrl url, long rev, ObjectCache objectCache) {
        RepoTarget target = new RepoTarget(url, RefFilter.DEFAULT, url);

        // legacy is the original URL in every attempt, so the layout target records where probing
        // started.
        RepoTarget layout = findLayout(url, "", rev, url, objectCache);
        if (layout != null)
            return new SvnLayout(target, layout, true);

        SvnUrl parent = url.getParent();
        if (parent == null)
            return noLayout(target);

        layout = isTrunkUrl(url) ? findLayout(parent, "", rev, url, objectCache) : null;
        if (layout != null)
            return new SvnLayout(target, layout, true);

        SvnUrl grandParent = parent.getParent();
        if (grandParent == null)
            return noLayout(target);

        // Example: for .../repo/branches/feature without a trunk entry, the tail feature is not
        // trunk, so the parent is skipped; the parent's tail branches then sends the listing to
        // .../repo, where trunk is found.
        layout = isBranchOrTagUrl(parent) ? findLayout(grandParent, "", rev, url, objectCache) : null;
        if (layout != null)
            return new SvnLayout(target, layout, true);

        return noLayout(target);
    }

    private static SvnLayout noLayout(RepoTarget target) {
        return new SvnLayout(target, null, false);
    }

    @SneakyThrows
    private static RepoTarget findLayout(SvnUrl url, String path, long rev, SvnUrl legacy, ObjectCache objectCache) {
        List entries;

        try {
            entries = listEntries(url, path, rev, objectCache);
        } catch (SVNException e) {
            SVNErrorMessage message = e.getErrorMessage();
            // Missing read rights are logged and treated as no layout at this level, so probing
            // moves on to the next candidate; any other SVN error is wrapped and thrown.
            if (message != null && message.getErrorCode() == SVNErrorCode.RA_NOT_AUTHORIZED) {
                AppLogger.get().warn(e.getMessage(), e);
                return null;
            }

            throw AppException.wrap(e);
        }

        String trunkName = null;
        String branchName = null;
        String tagName = null;

        // If several entries match one role, for example trunk and Trunk, the one listed last
        // wins.
        for (SVNDirEntry entry : (List<SVNDirEntry>) entries) {
            if (isTrunkEntry(entry)) {
                trunkName = entry.getName();
            } else if (isTagEntry(entry)) {
                tagName = entry.getName();
            } else if (isBranchEntry(entry)) {
                branchName = entry.getName();
            }
        }

        // Without a trunk directory there is no layout here; a missing branches or tags directory
        // falls back to the lowercase default name.
        if (trunkName == null)
            return null;

        if (tagName == null)
            tagName = "tags";

        if (branchName == null)
            branchName = "branches";

        Ancestor trunkMapping = new Ancestor(trunkName + ":" + "refs/remotes/svn/" + trunkName);
        Ancestor branchMapping = new Ancestor(branchName + "/*:" + "refs/remotes/svn/" + "branches/*");
        Ancestor tagMapping = new Ancestor(tagName + "/*:" + "refs/remote-tags/svn/" + "tags/*");

        RefFilter refFilter = new RefFilter(trunkMapping, branchMapping, tagMapping);
        return new RepoTarget(url, refFilter, legacy);
    }

    @SneakyThrows
    private static List listEntries(SvnUrl svnUrl, String path, long rev, ObjectCache objectCache) throws SVNException {
        List entries = new ArrayList();
        SVNRepository repository = objectCache.openRepository(svnUrl, true);

        // -1 stands for the latest revision, which is fetched from the server before listing.
        if (rev == -1)
            rev = repository.getLatestRevision();

        // An empty path lists the URL itself; a node that is not a directory raises
        // SvnNotDirectoryException naming the URL.
        if (repository.getDir(path, rev, false, entries).getKind() != SVNNodeKind.DIR) {
            throw new SvnNotDirectoryException(svnUrl.toString());
        }

        return entries;
    }

    private static boolean isTrunkUrl(SvnUrl url) {
        String name = SVNPathUtil.tail(url.getUrl().getPath());
        return isTrunkName(name);
    }

    private static boolean isBranchOrTagUrl(SvnUrl url) {
        String path = url.getUrl().getPath();
        String removed = SVNPathUtil.removeTail(path);
        // A path with no removable tail cannot name a branches or tags directory.
        if (removed == null)
            return false;

        String name = SVNPathUtil.tail(path);
        return isBranchesName(name) || isTagsName(name);
    }

    private static boolean isTrunkEntry(SVNDirEntry entry) {
        String name = entry.getName();
        return isDirEntry(entry) && isTrunkName(name);
    }

    private static boolean isBranchEntry(SVNDirEntry entry) {
        String name = entry.getName();
        return isDirEntry(entry) && isBranchesName(name);
    }

    private static boolean isTagEntry(SVNDirEntry entry) {
        String name = entry.getName();
        return isDirEntry(entry) && isTagsName(name);
    }

    private static boolean isDirEntry(SVNDirEntry entry) {
        return entry.getKind() == SVNNodeKind.DIR;
    }
}
