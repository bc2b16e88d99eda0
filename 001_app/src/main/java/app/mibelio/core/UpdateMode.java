package app.mibelio.core;

import app.mibelio.errors.AppException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;
import java.util.TreeSet;

/**
 * Reads a list of empty directories kept by revision: lines "revision path" add a directory,
 * lines "revision -path" remove it.
 */
public final class UpdateMode {

    private UpdateMode() {
    }

    /**
     * The directories listed at the revision.
     */
    public static Set<String> readPaths(File file, long revision) {
        Set<String> paths = new TreeSet<String>();
        try {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                String[] fields = line.split(" ", 2);
                if (fields.length < 2 || Long.parseLong(fields[0]) > revision) {
                    continue;
                }
                if (fields[1].startsWith("-")) {
                    paths.remove(fields[1].substring(1));
                } else {
                    paths.add(fields[1]);
                }
            }
        } catch (IOException e) {
            throw AppException.wrap(e);
        }
        return paths;
    }
}
