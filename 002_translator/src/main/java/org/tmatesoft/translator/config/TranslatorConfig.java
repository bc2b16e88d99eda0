package org.tmatesoft.translator.config;

import java.io.File;
import java.io.IOException;

import org.eclipse.jgit.errors.ConfigInvalidException;
import org.eclipse.jgit.storage.file.FileBasedConfig;
import org.eclipse.jgit.util.FS;

import app.mibelio.errors.AppException;

/**
 * The translator's configuration: a file in Git's config format. File values under the
 * directory it is opened with are kept relative to that directory.
 */
public class TranslatorConfig extends FileBasedConfig {

    private final File directory;

    private TranslatorConfig(File configFile, File directory) {
        super(configFile, FS.DETECTED);
        this.directory = directory;
    }

    /**
     * Reads the file when it exists; a missing file gives an empty configuration.
     */
    public static TranslatorConfig open(File configFile, File directory) {
        TranslatorConfig config = new TranslatorConfig(configFile, directory);
        config.reload();
        return config;
    }

    public File getDirectory() {
        return directory;
    }

    /**
     * Reads the file again, dropping every change not saved.
     */
    public void reload() {
        try {
            load();
        } catch (IOException | ConfigInvalidException e) {
            throw AppException.wrap(e);
        }
    }

    @Override
    public void save() throws IOException {
        File parent = getFile().getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Cannot create directory '" + parent + "'");
        }
        super.save();
    }

    public void setFile(String section, String subsection, String name, File file) {
        if (file == null) {
            unset(section, subsection, name);
            return;
        }
        String path = file.getAbsolutePath();
        String base = directory.getAbsolutePath() + File.separator;
        setString(section, subsection, name, path.startsWith(base) ? path.substring(base.length()) : path);
    }

    public File getFile(String section, String subsection, String name) {
        String path = getString(section, subsection, name);
        if (path == null) {
            return null;
        }
        File file = new File(path);
        return file.isAbsolute() ? file : new File(directory, path);
    }
}
