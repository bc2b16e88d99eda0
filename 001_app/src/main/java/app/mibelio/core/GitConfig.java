/*
 * Binds a JGit StoredConfig to one section and subsection, so callers set values by name alone.
 * setString changes only the config in memory. Nothing reaches disk until save, which rethrows an
 * IOException as AppException.
 */
package app.mibelio.core;

import java.io.IOException;

import org.eclipse.jgit.lib.StoredConfig;

import app.mibelio.errors.AppException;

/**
 * One section of a repository's config, such as [svn-remote "svn"].
 */
public class GitConfig {

    private final StoredConfig config;
    private final String section;
    private final String subsection;

    public GitConfig(StoredConfig config, String section, String subsection) {
        this.config = config;
        this.section = section;
        this.subsection = subsection;
    }

    public void setString(String name, String value) {
        config.setString(section, subsection, name, value);
    }

    public void save() {
        try {
            config.save();
        } catch (IOException e) {
            throw AppException.wrap(e);
        }
    }
}
