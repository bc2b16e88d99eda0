package org.tmatesoft.translator.svn;

import java.io.File;

import org.tmatesoft.translator.command.CommandContext;
import org.tmatesoft.translator.command.RepositoryLayout;
import org.tmatesoft.translator.config.RepositoryHandle;
import org.tmatesoft.translator.util.ConfigContext;
import org.tmatesoft.translator.util.FileUtil;
import org.tmatesoft.translator.util.Logger;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Commands run against an SVN repository directory through this context. Only what the layout
 * and the commands foundations need is here; the sync commands add theirs.
 */
public class SvnContext implements CommandContext {

    private final SvnRepository repository;
    private final ConfigContext context;
    private RepositoryHandle config;

    private SvnContext(SvnRepository repository, ConfigContext context) {
        this.repository = repository;
        this.context = context;
    }

    public static SvnContext create(SvnRepository repository, ConfigContext context) {
        return new SvnContext(repository, context);
    }

    /**
     * The directory that repository paths are resolved against: the repository directory.
     */
    public File getBaseDirectory() {
        return repository.getRepositoryDir();
    }

    /**
     * The translator configuration of the repository, read once until refresh.
     */
    public RepositoryHandle getConfig() {
        if (config == null) {
            config = repository.openSvnRepository();
        }
        return config;
    }

    @Override
    public RepositoryLayout getRepositoryLayout() {
        return repository;
    }

    @Override
    public File getLicenseFile() {
        return context.getLicenseFile();
    }

    @Override
    public Logger getLogger() {
        return context.getLogger();
    }

    @Override
    public void refresh() {
        config = null;
    }

    /**
     * Removes the translator's temporary files.
     */
    public void cleanup() throws TranslatorException {
        FileUtil.deleteDirectory(repository.getTmpDir());
    }
}
