package app.mibelio.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;

import app.commit.Ancestor;
import app.commit.RefName;
import app.commit.SvnUrl;

/**
 * The layout of a remote: the bindings of its SVN paths to Git refs, such as trunk, branches/*
 * and tags/*.
 */
public class RefFilter {

    /**
     * The whole URL is one branch.
     */
    public static final RefFilter DEFAULT = new RefFilter(
            Collections.singletonList(new Ancestor(":refs/remotes/svn/trunk")));

    final List<Ancestor> ancestors;
    private final PathMatcher matcher;

    public RefFilter(Ancestor trunk, Ancestor branches, Ancestor tags) {
        this(Arrays.asList(trunk, branches, tags));
    }

    RefFilter(List<Ancestor> ancestors) {
        this.ancestors = new ArrayList<Ancestor>(ancestors);
        this.matcher = new PathMatcher(this);
        this.matcher.buildIndexes();
    }

    List<Ancestor> getAncestors() {
        return Collections.unmodifiableList(ancestors);
    }

    /**
     * The binding of the branch that holds a path relative to the remote's URL, with its "*"
     * segments filled in: "branches/b1/src" gives "branches/b1:refs/remotes/svn/branches/b1".
     * Null when no branch holds the path.
     */
    public Ancestor find(String path) {
        return resolve(path);
    }

    /**
     * The binding whose ref, with its "*" filled in, is the given ref; null when none is.
     */
    public Ancestor find(RefName ref) {
        for (Ancestor binding : ancestors) {
            String[] parts = binding.getRef().getName().split("\\*", -1);
            StringBuilder pattern = new StringBuilder();
            for (int i = 0; i < parts.length; i++) {
                pattern.append(i > 0 ? "([^/]+)" : "").append(java.util.regex.Pattern.quote(parts[i]));
            }
            Matcher match = java.util.regex.Pattern.compile(pattern.toString()).matcher(ref.getName());
            if (match.matches()) {
                String path = binding.getPath();
                for (int i = 1; i <= match.groupCount(); i++) {
                    path = path.replaceFirst("\\*", Matcher.quoteReplacement(match.group(i)));
                }
                return new Ancestor(path + ":" + ref.getName());
            }
        }
        return null;
    }

    public Ancestor findTarget(String path) {
        return resolve(path);
    }

    /**
     * The bindings as configured, "*" segments included.
     */
    public List<Ancestor> getTargets() {
        return getAncestors();
    }

    /**
     * Whether every binding of filter, taken from url, is a binding of targetFilter taken from
     * target: url must lie at or below target, on the same server.
     */
    public static boolean matches(SvnUrl url, RefFilter filter, SvnUrl target, RefFilter targetFilter) {
        String here = PathUtil.normalize(url.getPath());
        String base = PathUtil.normalize(target.getPath());
        if (!SvnUrl.sameLocation(url, target) || !PathUtil.isPrefix(here, base, false)) {
            return false;
        }
        String offset = PathUtil.relativeFrom(base, here);
        for (Ancestor binding : filter.ancestors) {
            if (!targetFilter.ancestors.contains(new Ancestor(PathUtil.join(offset, binding.getPath()) + ":"
                    + binding.getRef().getName()))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The first binding: the trunk.
     */
    public Ancestor getDefault() {
        return ancestors.isEmpty() ? null : ancestors.get(0);
    }

    /**
     * The directory that holds the tags: the parent of the last binding when it ends in "*" and
     * its path has "tags" in it; null otherwise.
     */
    public Ancestor getTagsRoot() {
        Ancestor tags = ancestors.size() < 3 ? null : ancestors.get(ancestors.size() - 1);
        if (tags == null || !tags.getPath().endsWith("/*")) {
            return null;
        }
        String ref = tags.getRef().getName();
        return new Ancestor(PathUtil.parent(tags.getPath()) + ":" + ref.substring(0, Math.max(0, ref.lastIndexOf('/'))));
    }

    /**
     * The binding of the tags, "*" included: the last binding, when it is the one getTagsRoot
     * finds.
     */
    public Ancestor defaultLayout() {
        return getTagsRoot() == null ? null : ancestors.get(ancestors.size() - 1);
    }

    /**
     * The binding of a ref, with its "*" segment filled in: "refs/remotes/svn/b1" gives
     * "branches/b1:refs/remotes/svn/b1"; null when no binding takes the ref.
     */
    public Ancestor layoutFor(RefName ref) {
        String wanted = ref.getName();
        for (Ancestor binding : ancestors) {
            String name = binding.getRef().getName();
            int star = name.indexOf('*');
            if (star < 0) {
                if (name.equals(wanted)) {
                    return binding;
                }
                continue;
            }
            String head = name.substring(0, star);
            String tail = name.substring(star + 1);
            if (wanted.length() > head.length() + tail.length() && wanted.startsWith(head) && wanted.endsWith(tail)) {
                String part = wanted.substring(head.length(), wanted.length() - tail.length());
                if (part.indexOf('/') < 0) {
                    return binding.childOf(part);
                }
            }
        }
        return null;
    }

    public Ancestor resolve(String path) {
        List<String> segments = PathUtil.segments(path);
        for (int count = 0; count <= segments.size(); count++) {
            String prefix = String.join("/", segments.subList(0, count));
            Iterator<?> matches = matcher.matchPath(prefix).iterator();
            if (matches.hasNext()) {
                return instantiate((Ancestor) matches.next(), segments.subList(0, count));
            }
        }
        return null;
    }

    private static Ancestor instantiate(Ancestor pattern, List<String> segments) {
        List<String> patternSegments = PathUtil.segments(pattern.getPath());
        String ref = pattern.getRef().getName();
        for (int i = 0; i < patternSegments.size(); i++) {
            if ("*".equals(patternSegments.get(i))) {
                ref = ref.replaceFirst("\\*", Matcher.quoteReplacement(segments.get(i)));
            }
        }
        return new Ancestor(String.join("/", segments) + ":" + ref);
    }
}
