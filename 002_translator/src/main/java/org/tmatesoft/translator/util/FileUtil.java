package org.tmatesoft.translator.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.eclipse.jgit.lib.StoredConfig;
import org.tmatesoft.translator.command.BackupDirectory;

import app.mibelio.core.FileUtils;
import app.mibelio.errors.AppException;

/**
 * File helpers of the commands; single files are copied and deleted by FileUtils. I/O errors
 * become AppException.
 */
public final class FileUtil {

    private FileUtil() {
    }

    public static boolean exists(File file) {
        return file != null && file.exists();
    }

    public static boolean isEmptyDirectory(File dir) {
        return dir.isDirectory() && FileUtils.listFiles(dir).length == 0;
    }

    public static String lineSeparator() {
        return System.lineSeparator();
    }

    /**
     * A mirror keeps file contents byte for byte, so Git must not convert line endings.
     */
    public static void applyGitDefaults(StoredConfig config) {
        config.setBoolean("core", null, "autocrlf", false);
    }

    public static void ensureDirectory(File dir) {
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new AppException("Cannot create directory '" + dir + "'");
        }
    }

    public static void write(File file, byte[] contents) {
        try {
            Files.write(file.toPath(), contents);
        } catch (IOException e) {
            throw AppException.wrap(e);
        }
    }

    /**
     * Copies the directory with all it holds to a new directory beside it.
     */
    public static BackupDirectory createBackup(File dir) {
        File backup;
        try {
            backup = Files.createTempDirectory(dir.getAbsoluteFile().getParentFile().toPath(), dir.getName() + ".backup").toFile();
        } catch (IOException e) {
            throw AppException.wrap(e);
        }
        copyDirectory(dir, backup);
        return new BackupDirectory(dir, backup);
    }

    public static void copyDirectory(File from, File to) {
        ensureDirectory(to);
        for (File child : FileUtils.listFiles(from)) {
            File target = new File(to, child.getName());
            if (child.isDirectory()) {
                copyDirectory(child, target);
            } else {
                FileUtils.copyFile(child, target);
            }
        }
    }

    /**
     * Deletes the directory with all it holds; a missing one is left as it is.
     */
    public static void deleteDirectory(File dir) {
        for (File child : FileUtils.listFiles(dir)) {
            if (child.isDirectory() && !Files.isSymbolicLink(child.toPath())) {
                deleteDirectory(child);
            } else {
                FileUtils.delete(child);
            }
        }
        FileUtils.delete(dir);
    }
}
