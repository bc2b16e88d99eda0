/*
 * Rebuilds the Git side from Subversion. It runs the same directory and configuration checks as a
 * normal sync, but the direction is always SVN_TO_GIT and true is passed for emptyCommit, so every
 * location is only closed at the end and is never hook-run or shut down.
 */
package org.tmatesoft.translator.git;

import org.tmatesoft.translator.command.SyncDirection;
import org.tmatesoft.translator.config.GitRepositoryHandle;
import org.tmatesoft.translator.core.SyncSession;
import org.tmatesoft.translator.logging.Log;
import org.tmatesoft.translator.util.RepositoryState;
import org.tmatesoft.translator.util.TranslatorException;

public class GitRebuildCommand extends GitSyncCommand {

    protected GitRebuildCommand(SubGitRepository context) {
        super(context);
    }

    @Override
    public void execute() throws TranslatorException {
        checkDirectory();
        checkConfigured();

        if (isBackupRequired()) {
            restoreOnFailure();
        }

        // Settings are reset before they are loaded again, so the rebuild works from settings that
        // have just been read.
        getContext().resetSettings(getSettings());
        getContext().loadSettings(getSettings());

        GitRepositoryHandle config = getContext().getConfig();

        this.getGitContext().ensureUuid(config);

        SyncDirection direction = SyncDirection.SVN_TO_GIT;
        prepareConfig(config);

        RepositoryState lastSynced = loadState(config, direction);

        long latestRevision = getContext().getLatestRevision(config);
        getListener().syncStarted(config, direction, latestRevision);

        SyncSession session = SyncSession.create(getOptions(), getLayout());
        getGitContext().writeUuid(config.getUuid());

        syncLocations(session, direction, lastSynced, true);
        saveState(config);
        updateConfig(config);
        try {
            // A cleanup failure is only logged, so the listener still receives syncFinished.
            getGitContext().cleanup();
        } catch (TranslatorException e) {
            Log.get().error(e);
        }

        getListener().syncFinished(latestRevision, config);
    }
}
