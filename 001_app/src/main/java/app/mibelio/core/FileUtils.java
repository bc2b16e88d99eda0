package app.mibelio.core;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import app.mibelio.errors.AppException;

/**
 * File helpers; I/O errors become AppException.
 */
public final class FileUtils {

    private FileUtils() {
    }

    /**
     * The entries of a directory, or none when it is not a readable directory.
     */
    public static File[] listFiles(File dir) {
        File[] files = dir.listFiles();
        return files == null ? new File[0] : files;
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            AppLogger.get().warn("Cannot close " + closeable, e);
        }
    }

    /**
     * Deletes a file or an empty directory; a missing one is left as it is.
     */
    public static void delete(File file) {
        try {
            Files.deleteIfExists(file.toPath());
        } catch (IOException e) {
            throw AppException.wrap(e);
        }
    }

    /**
     * Deletes a file or a directory with all it holds; a missing one is left as it is.
     */
    public static void deleteRecursively(File file) {
        File[] children = file.isDirectory() && !Files.isSymbolicLink(file.toPath()) ? listFiles(file) : new File[0];
        for (File child : children) {
            deleteRecursively(child);
        }
        delete(file);
    }

    public static void copyFile(File from, File to) {
        try {
            Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw AppException.wrap(e);
        }
    }

    /**
     * Reads the stream to its end and returns the number of bytes read.
     */
    public static long countBytes(InputStream in) {
        byte[] buffer = new byte[8192];
        long count = 0;
        try {
            int n;
            while ((n = in.read(buffer)) != -1) {
                count += n;
            }
        } catch (IOException e) {
            throw AppException.wrap(e);
        }
        return count;
    }

    public static InputStream openInput(File file) {
        try {
            return new FileInputStream(file);
        } catch (IOException e) {
            throw AppException.wrap(e);
        }
    }

    public static void mkdirs(File directory) {
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new AppException("Cannot create directory " + directory);
        }
    }

    public static byte[] readBytes(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            throw AppException.wrap(e);
        }
    }

    /**
     * Writes the bytes over the file, making its directory first.
     */
    public static void write(File file, byte[] bytes) {
        mkdirs(file.getAbsoluteFile().getParentFile());
        try {
            Files.write(file.toPath(), bytes);
        } catch (IOException e) {
            throw AppException.wrap(e);
        }
    }

    /**
     * Moves a file or directory, trying up to attempts times with a short pause between tries;
     * false when every try failed.
     */
    public static boolean rename(File from, File to, int attempts) {
        for (int i = 0; i < attempts; i++) {
            if (from.renameTo(to)) {
                return true;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    /**
     * Makes an empty directory at the place: fails when something is left there.
     */
    public static void prepareDirectory(File directory) {
        mkdirs(directory);
        if (listFiles(directory).length != 0) {
            throw new AppException("Directory " + directory + " is not empty");
        }
    }
}
