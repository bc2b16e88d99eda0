/*
 * Opens a Git repository found from a directory with JGit and pairs it with a GitConfigFile that
 * the given factory makes for the same Git directory; close releases the JGit repository.
 */
package org.tmatesoft.translator.git;

import java.io.File;
import java.io.IOException;

import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.tmatesoft.translator.command.ConfigFactory;
import org.tmatesoft.translator.command.RepositoryLocator;
import org.tmatesoft.translator.config.GitConfigFile;

import app.mibelio.errors.AppException;

/**
 * An open Git repository and its configuration.
 */
public class GitStorage {

    private final Repository repository;
    private final GitConfigFile config;

    private GitStorage(Repository repository, GitConfigFile config) {
        this.repository = repository;
        this.config = config;
    }

    /**
     * Opens the bare repository or work tree at the directory. The last argument is not used.
     */
    public static GitStorage open(File directory, ConfigFactory factory, Object options) {
        File gitDir = RepositoryLocator.findGitDir(directory);
        if (gitDir == null) {
            // Raised when RepositoryLocator finds no Git directory, before JGit is asked to open
            // anything.
            throw new AppException("'" + directory + "' is not a Git repository");
        }
        try {
            // setMustExist makes build throw when the directory holds no repository; that
            // IOException is wrapped as an AppException below.
            Repository repository = new FileRepositoryBuilder().setGitDir(gitDir).setMustExist(true).build();
            return new GitStorage(repository, new GitConfigFile(factory.create(gitDir)));
        } catch (IOException e) {
            throw AppException.wrap(e);
        }
    }

    public GitConfigFile getConfig() {
        return config;
    }

    /**
     * Closes the repository.
     */
    public void close() {
        // Only the JGit repository is closed; the config object is left as it is.
        repository.close();
    }
}
