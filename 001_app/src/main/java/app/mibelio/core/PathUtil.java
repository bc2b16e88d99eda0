package app.mibelio.core;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Helpers for '/'-separated repository paths.
 */
public final class PathUtil {

    private PathUtil() {
    }

    /**
     * Drops the leading slashes: "/a/b" gives "a/b".
     */
    public static String stripSlash(String path) {
        int start = 0;
        while (start < path.length() && path.charAt(start) == '/') {
            start++;
        }
        return path.substring(start);
    }

    /**
     * The part of path below root: ("a", "a/b/c") gives "b/c", and ("a", "a") gives "". The caller
     * makes sure that root is an ancestor of path.
     */
    public static String relativeTo(String root, String path) {
        if (root.isEmpty()) {
            return path;
        }
        if (path.length() == root.length()) {
            return "";
        }
        return path.substring(root.length() + 1);
    }

    /**
     * The path of file below root with '/' separators, "" for root itself, or null when the file
     * is not under root.
     */
    public static String relativize(File root, File file) {
        String rootPath = root.getAbsoluteFile().toPath().normalize().toString();
        String filePath = file.getAbsoluteFile().toPath().normalize().toString();
        if (filePath.equals(rootPath)) {
            return "";
        }
        String prefix = rootPath.endsWith(File.separator) ? rootPath : rootPath + File.separator;
        if (!filePath.startsWith(prefix)) {
            return null;
        }
        return filePath.substring(prefix.length()).replace(File.separatorChar, '/');
    }

    /**
     * The non-empty segments of a path: "/a//b/" gives [a, b].
     */
    public static List<String> segments(String path) {
        List<String> result = new ArrayList<String>();
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) {
                result.add(segment);
            }
        }
        return result;
    }

    public static int countSegments(String path) {
        return segments(path).size();
    }

    public static String join(String parent, String child) {
        if (parent == null || parent.isEmpty()) {
            return child;
        }
        return child == null || child.isEmpty() ? parent : parent + "/" + child;
    }

    public static String parent(String path) {
        int slash = path.lastIndexOf('/');
        return slash < 0 ? "" : path.substring(0, slash);
    }

    public static String tail(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public static String lastSegment(String path) {
        return tail(path);
    }

    /**
     * Whether path is prefix itself (unless strict) or lies below it.
     */
    public static boolean isPrefix(String path, String prefix, boolean strict) {
        if (path.equals(prefix)) {
            return !strict;
        }
        return prefix.isEmpty() || path.startsWith(prefix + "/");
    }

    /**
     * Whether path is prefix itself (unless strict) or lies below it.
     */
    public static boolean isPrefixOf(String prefix, String path, boolean strict) {
        return isPrefix(path, prefix, strict);
    }

    public static boolean isUnder(String path, String base, boolean strict) {
        return isPrefix(path, base, strict);
    }

    public static boolean isDescendant(String path, String ancestor, boolean strict) {
        return isPrefix(path, ancestor, strict);
    }

    public static boolean isRelated(String one, String other, boolean strict) {
        return isPrefix(one, other, strict) || isPrefix(other, one, strict);
    }

    public static String relativeFrom(String base, String path) {
        return path.equals(base) ? "" : base.isEmpty() ? path : path.substring(base.length() + 1);
    }

    public static String normalize(String path) {
        return String.join("/", segments(path));
    }

    /**
     * The leading parts of path with from up to all (inclusive) or all but one segments:
     * ("a/b/c", 0, false) gives "", "a", "a/b".
     */
    public static List<String> split(String path, int from, boolean inclusive) {
        List<String> segments = segments(path);
        List<String> result = new ArrayList<String>();
        for (int count = from; count < segments.size() + (inclusive ? 1 : 0); count++) {
            result.add(String.join("/", segments.subList(0, count)));
        }
        return result;
    }
}
