package org.tmatesoft.translator.config;

import java.io.File;

/**
 * The authentication settings of one group: the [section "subsection"] of the configuration.
 */
public class GroupConfig {

    private final TranslatorConfig config;
    private final String section;
    private final String subsection;

    /**
     * The last argument names the group when it differs from the subsection; null keeps the
     * subsection's name.
     */
    public GroupConfig(TranslatorConfig config, String section, String subsection, String name) {
        this.config = config;
        this.section = section;
        this.subsection = name == null ? subsection : name;
    }

    public GroupConfig setPasswordsFile(File file) {
        config.setFile(section, subsection, "passwords", file);
        return this;
    }

    public GroupConfig setNoConfigDir(boolean value) {
        config.setBoolean(section, subsection, "noConfigDir", value);
        return this;
    }

    public GroupConfig setConfigDir(File dir) {
        config.setFile(section, subsection, "configDir", dir);
        return this;
    }
}
