package app.mibelio.core;

import java.util.List;

import org.tmatesoft.svn.core.internal.util.SVNPathUtil;

import app.commit.SvnUrl;

/**
 * How a submodule's URL is kept: absolute, or relative to the URL of the parent's branch, and
 * how a kept URL is resolved again.
 */
public class SvnClientFactory {

    private final SvnUrl url;
    private final SvnUrl parentUrl;

    /**
     * Keeps url absolute; a null url only resolves the URLs it is given.
     */
    public SvnClientFactory(SvnUrl url) {
        this(url, null);
    }

    private SvnClientFactory(SvnUrl url, SvnUrl parentUrl) {
        this.url = url;
        this.parentUrl = parentUrl;
    }

    /**
     * Keeps branchUrl relative to parentUrl when both lie on the same server, else absolute.
     */
    public static SvnClientFactory create(SvnUrl branchUrl, SvnUrl parentUrl) {
        return new SvnClientFactory(branchUrl, SvnUrl.sameLocation(branchUrl, parentUrl) ? parentUrl : null);
    }

    /**
     * The URL as the submodules file keeps it, or null when this factory knows no URL.
     */
    public String format() {
        if (url == null) {
            return null;
        }
        if (parentUrl == null) {
            return url.toDecodedString();
        }
        String from = PathUtil.normalize(parentUrl.getPath());
        String to = PathUtil.normalize(url.getPath());
        String common = PathUtil.normalize(SVNPathUtil.getCommonPathAncestor(from, to));
        StringBuilder result = new StringBuilder();
        for (int i = PathUtil.countSegments(PathUtil.relativeFrom(common, from)); i > 0; i--) {
            result.append("../");
        }
        result.append(PathUtil.relativeFrom(common, to));
        return result.length() == 0 ? "." : result.toString();
    }

    /**
     * An absolute URL as it is; a relative one against the URL of the parent's branch.
     */
    public SvnUrl resolve(LocalRepository parent, String kept) {
        if (kept == null) {
            return url;
        }
        if (SVNPathUtil.isURL(kept)) {
            return SvnUrl.fromDecoded(kept);
        }
        SvnUrl result = parent.getUrl();
        List<String> segments = PathUtil.segments(kept);
        for (String segment : segments) {
            if ("..".equals(segment)) {
                result = result.getParent();
            } else if (!".".equals(segment)) {
                result = result.appendPath(segment);
            }
        }
        return result;
    }
}
