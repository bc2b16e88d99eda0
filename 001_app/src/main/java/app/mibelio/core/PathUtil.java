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
}
