// Stand-in for the SVN client library: helpers for "/"-separated paths and URLs.
package org.tmatesoft.svn.core.internal.util;

import java.io.File;

public final class SVNPathUtil {

    private SVNPathUtil() {
    }

    /** The longest common ancestor by whole segments: "/" for two absolute paths with none, else "". */
    public static String getCommonPathAncestor(String path1, String path2) {
        if (isAncestor(path1, path2)) {
            return path1;
        }
        if (isAncestor(path2, path1)) {
            return path2;
        }
        int common = 0;
        for (int i = 0; i < Math.min(path1.length(), path2.length()) && path1.charAt(i) == path2.charAt(i); i++) {
            if (path1.charAt(i) == '/') {
                common = i;
            }
        }
        if (common == 0) {
            return path1.startsWith("/") && path2.startsWith("/") ? "/" : "";
        }
        return path1.substring(0, common);
    }

    /** The path of child below parent ("" when equal), or null when child is not below parent. */
    public static String getRelativePath(String parent, String child) {
        if (!isAncestor(parent, child)) {
            return null;
        }
        String rest = child.substring(parent.length());
        return rest.startsWith("/") ? rest.substring(1) : rest;
    }

    /** True when path equals ancestor or lies below it; "" is an ancestor of every path. */
    public static boolean isAncestor(String ancestor, String path) {
        if (ancestor.isEmpty()) {
            return true;
        }
        if (ancestor.endsWith("/")) {
            return path.startsWith(ancestor) || path.equals(ancestor.substring(0, ancestor.length() - 1));
        }
        return path.equals(ancestor) || path.startsWith(ancestor + "/");
    }

    public static boolean isWithinBasePath(String base, String path) {
        return isAncestor(base, path);
    }

    /** The parent path: "a/b" gives "a", "/a" and "a" give "". */
    public static String removeTail(String path) {
        int slash = path.lastIndexOf('/');
        return slash <= 0 ? "" : path.substring(0, slash);
    }

    /** The last segment: "a/b" gives "b". */
    public static String tail(String path) {
        String trimmed = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        return trimmed.substring(trimmed.lastIndexOf('/') + 1);
    }

    public static boolean isAbsolute(String path) {
        return path != null && (path.startsWith("/") || new File(path).isAbsolute());
    }

    /** True for "scheme://..." text. */
    public static boolean isURL(String text) {
        return text != null && text.matches("[a-zA-Z][a-zA-Z0-9+.-]*://.*");
    }
}
