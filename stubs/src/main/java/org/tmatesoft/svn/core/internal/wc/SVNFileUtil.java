// Stand-in for the SVN client library: local file operations.
package org.tmatesoft.svn.core.internal.wc;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;

public final class SVNFileUtil {

    public static final boolean isWindows = System.getProperty("os.name", "").toLowerCase().startsWith("windows");

    private SVNFileUtil() {
    }

    /**
     * A file in dir that does not exist yet: name + suffix, else name.1 + suffix, name.2 + suffix...
     * With create, the file is also created empty.
     */
    public static File createUniqueFile(File dir, String name, String suffix, boolean create) throws SVNException {
        File file = new File(dir, name + suffix);
        for (int i = 1; file.exists(); i++) {
            file = new File(dir, name + "." + i + suffix);
        }
        try {
            if (create) {
                Files.createFile(file.toPath());
            }
            return file;
        } catch (IOException e) {
            throw error("Can't create file '" + file + "'", e);
        }
    }

    /** Moves src to dst, replacing a file at dst. */
    public static void rename(File src, File dst) throws SVNException {
        try {
            Files.move(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw error("Can't move '" + src + "' to '" + dst + "'", e);
        }
    }

    public static void writeToFile(File file, String contents, String charset) throws SVNException {
        try {
            Charset encoding = charset == null ? Charset.defaultCharset() : Charset.forName(charset);
            Files.write(file.toPath(), contents.getBytes(encoding));
        } catch (IOException e) {
            throw error("Can't write '" + file + "'", e);
        }
    }

    private static SVNException error(String message, IOException cause) {
        return new SVNException(SVNErrorMessage.create(SVNErrorCode.BASE, message + ": " + cause.getMessage()), cause);
    }
}
