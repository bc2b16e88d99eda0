package org.tmatesoft.translator.licensing;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Properties;

import org.tmatesoft.translator.util.TranslatorException;

/**
 * Licence data kept as a properties file. A missing file loads as empty.
 */
public abstract class PropertiesFile {

    protected final Properties properties = new Properties();
    private final File file;
    private boolean loaded;

    protected PropertiesFile(File file) {
        this.file = file;
    }

    public void load() throws TranslatorException {
        properties.clear();
        if (file.isFile()) {
            try (InputStream in = Files.newInputStream(file.toPath())) {
                properties.load(in);
            } catch (IOException e) {
                throw TranslatorException.wrap(e);
            }
        }
        loaded = true;
    }

    /**
     * Loads the file first unless it was loaded already; a file that cannot be read counts as
     * empty.
     */
    protected void ensureLoaded() {
        if (!loaded) {
            try {
                load();
            } catch (TranslatorException e) {
                properties.clear();
            }
        }
    }

    public void save() throws TranslatorException {
        try {
            Files.createDirectories(file.getAbsoluteFile().getParentFile().toPath());
            try (OutputStream out = Files.newOutputStream(file.toPath())) {
                properties.store(out, null);
            }
        } catch (IOException e) {
            throw TranslatorException.wrap(e);
        }
        loaded = true;
    }

    /**
     * True when the key text kept under the name checks out with KeyVerifier.
     */
    protected boolean isVerified(String name) {
        ensureLoaded();
        String text = properties.getProperty(name);
        return text != null && KeyVerifier.verify(text);
    }
}
