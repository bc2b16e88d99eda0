/*
 * Starts the sync daemon for a repository, then records the SVN repository's latest revision in
 * the handle's install settings, saves the handle and flushes the sync strategy, in that order.
 */
package org.tmatesoft.translator.install;

import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.translator.cli.CommandOptions;
import org.tmatesoft.translator.command.SyncStrategy;
import org.tmatesoft.translator.config.GitRepositoryHandle;
import org.tmatesoft.translator.daemon.DaemonController;
import org.tmatesoft.translator.git.GitRepository;
import org.tmatesoft.translator.logging.Log;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Installs the sync service of a mirrored repository: starts its daemon and records the SVN
 * revision it was installed at, so the next sync does not install it again.
 */
public class Installer {

    private final GitRepositoryHandle handle;
    private final GitRepository layout;
    private final SyncStrategy strategy;
    private final String commandName;

    public Installer(GitRepositoryHandle handle, GitRepository layout, CommandOptions options, SyncStrategy strategy, String commandName) {
        this.handle = handle;
        this.layout = layout;
        this.strategy = strategy;
        this.commandName = commandName;
    }

    public void run() throws TranslatorException {
        Log.get().info("%s: installing the sync service of '%s'.", commandName, layout.getRepositoryDir());
        // The daemon gets the whole process environment, and it starts before the revision is
        // read, so a failure to reach SVN comes after the daemon is already running.
        new DaemonController(handle, layout, System.getenv(), strategy, commandName).start();

        SVNRepository svn = SVNRepositoryFactory.create(handle.getSvnUrl().getUrl());
        try {
            handle.getInstallSettings().setRevision(svn.getLatestRevision());
        } finally {
            // The session is closed even when reading the revision throws; in that case save and
            // flush are skipped.
            svn.closeSession();
        }
        handle.save();
        strategy.flush();
    }
}
