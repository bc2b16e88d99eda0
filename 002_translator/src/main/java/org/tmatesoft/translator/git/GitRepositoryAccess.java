package org.tmatesoft.translator.git;

import org.tmatesoft.translator.command.RepositoryLayout;
import org.tmatesoft.translator.config.GitRepositoryHandle;
import org.tmatesoft.translator.config.RepositoryHandle;
import org.tmatesoft.translator.config.TranslatorConfig;

/**
 * Opens the configuration of a Git repository directory, kept in its translator directory.
 */
final class GitRepositoryAccess {

    private GitRepositoryAccess() {
    }

    /**
     * The configuration as the sync reads it: SVN URL, mappings and start revision.
     */
    static RepositoryHandle openGitConfig(RepositoryLayout layout) {
        return new GitRepositoryHandle(TranslatorConfig.open(layout.getConfigFile(), layout.getRepositoryDir()));
    }

    static RepositoryHandle openSvnRepository(GitRepository repository) {
        return new RepositoryHandle(TranslatorConfig.open(repository.getConfigFile(), repository.getRepositoryDir()));
    }
}
