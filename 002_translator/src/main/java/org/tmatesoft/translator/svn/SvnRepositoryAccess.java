package org.tmatesoft.translator.svn;

import org.tmatesoft.translator.config.GitRepositoryHandle;
import org.tmatesoft.translator.config.RepositoryHandle;
import org.tmatesoft.translator.config.TranslatorConfig;

/**
 * Opens the configuration of an SVN repository directory, kept in its conf directory.
 */
final class SvnRepositoryAccess {

    private SvnRepositoryAccess() {
    }

    /**
     * The configuration as the Git side reads it: SVN URL and start revision.
     */
    static RepositoryHandle openGitConfig(SvnRepository repository) {
        return new GitRepositoryHandle(open(repository));
    }

    static RepositoryHandle openSvnRepository(SvnRepository repository) {
        return new RepositoryHandle(open(repository));
    }

    private static TranslatorConfig open(SvnRepository repository) {
        return TranslatorConfig.open(repository.getConfigFile(), repository.getRepositoryDir());
    }
}
