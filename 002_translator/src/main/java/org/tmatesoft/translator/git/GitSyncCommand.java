/*
 * Runs one synchronization pass between the configured SVN and Git locations of a directory.
 * execute validates the directory, sets up the session, settings and UUID, and picks a direction.
 * It then delegates to syncLocations, which prepares every location before syncing any of them,
 * syncs them twice and then closes each one. After that the session is completed and finished,
 * state is saved and, while no install is recorded, the installer runs. GitRebuildCommand reuses
 * the protected backup, check and sync steps in its own order.
 */
package org.tmatesoft.translator.git;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.translator.command.BackupDirectory;
import org.tmatesoft.translator.command.BaseCommand;
import org.tmatesoft.translator.command.SyncDirection;
import org.tmatesoft.translator.command.SyncLocation;
import org.tmatesoft.translator.command.SyncMode;
import org.tmatesoft.translator.command.SyncStrategy;
import org.tmatesoft.translator.auth.SyncContext;
import org.tmatesoft.translator.config.GitRepositoryHandle;
import org.tmatesoft.translator.core.SyncSession;
import org.tmatesoft.translator.install.Installer;
import org.tmatesoft.translator.logging.Log;
import org.tmatesoft.translator.sync.hooks.HookNames;
import org.tmatesoft.translator.util.FileUtil;
import org.tmatesoft.translator.util.GitConfigException;
import org.tmatesoft.translator.util.ProgramInfo;
import org.tmatesoft.translator.util.RepositoryState;
import org.tmatesoft.translator.util.TranslatorException;
import org.tmatesoft.translator.util.ValidationException;

public class GitSyncCommand extends BaseCommand {
    public GitSyncCommand(SubGitRepository context) {
        super(context);
    }

    @Override
    public void execute() throws TranslatorException {
        checkDirectory();
        checkConfigured();

        SyncSession session = getContext().createSession();
        getContext().setSession(session);

        // isPrepared is read before any backup, listener or settings work, and its value later
        // decides whether prepareConfig runs.
        boolean prepared = isPrepared();

        if (isBackupRequired()) {
            restoreOnFailure();
        }

        getContext().addListener(getListener());
        getContext().loadSettings(getSettings());

        GitRepositoryHandle config = getContext().getConfig();

        this.getGitContext().ensureUuid(config);

        // A value of -1 means no revision was given. Otherwise every location restarts from that
        // revision, for example 1200, before direction detection and state loading.
        if (getRevision() != -1) {
            List<SyncLocation> locations = getContext().getLocations(config);
            for (SyncLocation location : locations) {
                location.setStartRevision(getRevision(), SyncContext.create(config, getContext().getAuthentication()));
            }
        }

        SyncDirection direction = detectSyncDirection();
        getGitContext().writeUuid(config.getUuid());

        if (!prepared) {
            prepareConfig(config);
        }

        RepositoryState lastSynced = loadState(config, direction);
        long latestRevision = getContext().getLatestRevision(config);
        getListener().syncStarted(config, direction, latestRevision);

        syncLocations(session, direction, lastSynced, false);
        updateRevision(latestRevision, session);

        // The order is fixed: the session is completed, then finished, then state is saved, then
        // the install check runs. A failure in any step skips all the later ones.
        session.complete();
        finishSession(session);

        saveState(config);
        runInstallCommand(config);

        getListener().syncFinished(latestRevision, config);
    }

    @SuppressWarnings("unchecked")
    private SyncDirection detectSyncDirection() {
        List<SyncLocation> locations = getContext().getAllLocations();
        for (SyncLocation location : locations) {
            if (location.isGitToSvn()) {
                return SyncDirection.GIT_TO_SVN;
            }
        }

        return SyncDirection.SVN_TO_GIT;
    }

    /**
     * Backs up the whole directory, reports the backup to the listener, then copies the subgit
     * directory from the backup copy into the layout's subgit directory. Any failure there moves
     * the backup back into place, logs any failure of that restore, and rethrows the first error
     * wrapped.
     */
    protected void restoreOnFailure() throws TranslatorException {
        BackupDirectory backup = FileUtil.createBackup(getDirectory());
        try {
            getListener().onBackup(backup);

            GitRepository backupRepository = GitRepository.fromDirectory(backup.getBackupLocation());
            FileUtil.copyDirectory(backupRepository.getSubgitDir(), getLayout().getSubgitDir());
        } catch (Throwable e) {
            try {
                this.restoreBackups(Collections.singletonList(backup));
            } catch (Throwable restoreError) {
                Log.get().error(restoreError);
            }
            throw TranslatorException.wrap(e);
        }
    }

    protected SubGitRepository getGitContext() {
        return (SubGitRepository) getContext();
    }

    /**
     * Verifies that the directory of this command is a directory.
     *
     * @throws ValidationException if it is not
     */
    protected void checkDirectory() throws ValidationException {
        if (!getContext().isDirectory()) {
            throw ValidationException.create("'%s' is not a directory.", getDirectory());
        }
    }

    /**
     * Verifies that the directory being synced has been configured.
     *
     * @throws ValidationException if fails
     */
    protected void checkConfigured() throws ValidationException {
        if (!FileUtil.exists(getLayout().getConfigFile())) {
            throw ValidationException.create("'%s' is not a configured location;\nrun '%s configure %s' first", getDirectory(), ProgramInfo.getInstance().getExecutableName(), getDirectory());
        }
    }

    private void runInstallCommand(GitRepositoryHandle config) throws TranslatorException {
        // An install revision of -1 marks a configuration that has not been installed. Any other
        // value returns without running the installer.
        boolean notInstalled = config.getInstallSettings().getRevision() == -1;

        if (!notInstalled) {
            return;
        }

        String commandName = "install command";

        new Installer(config, getLayout(), getOptions(), getStrategy(), commandName).run();
    }

    /**
     * Prepares and synchronizes every location of the current configuration,
     * then finishes each of them.
     *
     * @throws TranslatorException if fails
     */
    @SuppressWarnings("unchecked")
    protected void syncLocations(SyncSession session, SyncDirection direction, RepositoryState state, boolean emptyCommit) throws TranslatorException {
        // The latest revision is read once here and passed to every location in the preparation
        // pass.
        GitRepositoryHandle config = getContext().getConfig();
        long lastSeenRevision = getContext().getLatestRevision(config);

        List<SyncLocation> locations = getContext().getLocations(config);

        SyncContext syncContext = SyncContext.create(config, getContext().getAuthentication());
        // Every location is prepared and registered with the session before any of them syncs, so
        // a preparation error stops the run before anything has been synced.
        for (SyncLocation location : locations) {
            prepareRepository(location, lastSeenRevision, state, syncContext);

            session.register(location.getName(), direction);
        }

        for (SyncLocation location : locations) {
            getListener().locationStarted(config, location, location.getGitDirectory());

            location.sync(syncContext, true, getListener(), getStrategy());
            getListener().locationFinished();
        }

        afterSync(config);

        // After afterSync, a second pass syncs each location again with SyncMode.NONE and
        // SyncStrategy.NONE, and compacts it when the configuration enables compaction.
        for (SyncLocation location : locations) {
            Log.get().info("Additional repository sync for location '%s'", location.getName());

            location.sync(syncContext, true, SyncMode.NONE, SyncStrategy.NONE);
            if (config.isCompactEnabled()) {
                location.compact();
            }
        }

        // Closing: when emptyCommit is true, as it is for a rebuild, locations are only closed.
        // Otherwise, when hooks are enabled, the SYNC hook runs and the location is closed; if
        // not, the location is shut down.
        for (SyncLocation location : locations) {
            if (emptyCommit) {
                closeLocation(location);
            } else if (shouldRunHooks()) {
                syncAndClose(location);
            } else {
                location.shutdown();
            }
        }
    }

    private void syncLocation(SyncLocation location) throws TranslatorException {
        if (shouldRunHooks()) {
            syncAndClose(location);
        } else {
            location.shutdown();
        }
    }

    /**
     * close always runs. If the hook threw a TranslatorException, a close failure is only logged
     * and the hook error propagates. If the hook succeeded, a close failure is wrapped and thrown.
     * Any other exception from the hook is not recorded, so a close failure replaces it.
     */
    private void syncAndClose(SyncLocation location) throws TranslatorException {
        TranslatorException exception = null;
        try {
            location.runHook(HookNames.SYNC);
        } catch (TranslatorException e) {
            exception = e;
            throw e;
        } finally {
            try {
                location.close();
            } catch (Throwable closeError) {
                if (exception == null) {
                    throw TranslatorException.wrap(closeError);
                }
                Log.get().error(closeError);
            }
        }
    }

    private void closeLocation(SyncLocation location) {
        location.close();
    }

    /**
     * Prepares the Git repository of a location for synchronization,
     * creating it when it does not exist yet.
     *
     * @param synced     latest revision to set on the location
     * @throws TranslatorException if fails
     */
    private void prepareRepository(SyncLocation location, long synced, RepositoryState state, SyncContext syncContext) throws TranslatorException {
        // The latest revision is stored first, and settings are applied only to a location that
        // has none yet.
        location.setLatestRevision(synced);

        if (!location.hasSettings()) {
            location.applySettings(getSettings());
        }

        // A missing repository is only created. Configuration update, prepare, validate and
        // configure run only for a repository that already exists.
        if (!location.exists()) {
            location.create();
            Log.get().info("Created new Git repository at '%s'.", location.getGitDirectory());
        } else {
            try {
                location.updateConfiguration();
            } catch (GitConfigException e) {
                throw GitConfigException.wrap(e, "Unable to update configuration for Git repositories '%s'.\nReview SVN repository configuration or use --rebuild option to rebuild Git repository.", location.getGitDirectory());
            }
            // An uninitialized repository is reset before prepare and validate, while an
            // initialized one receives the current settings instead.
            if (!location.isInitialized(getLayout())) {
                location.reset();
                location.prepare();
                location.validate();
            } else {
                location.updateSettings(getSettings());
                location.prepare();
                location.validate();
            }
            location.configure(syncContext);
        }

        // State from the last sync seeds the location only when hooks will run.
        if (shouldRunHooks()) {
            location.initState(getSettings(), state);
        }
    }

    /**
     * Restores a list of backups
     *
     * @param backups
     */
    protected void restoreBackups(List backups) {
        // The raw list is cast, so each element must be a BackupDirectory. Restores go in list
        // order, and the first failure stops the loop.
        for (BackupDirectory backup : (List<BackupDirectory>) backups) {
            getListener().onRestore(backup);
            restoreBackup(backup);
        }
    }

    /**
     * Moves the backup back to its original location; a failure is
     * thrown as an undeclared {@link TranslatorException}.
     *
     * @param backup
     */
    private void restoreBackup(BackupDirectory backup) {
        File repoDir = backup.getOriginalLocation();
        // The original is deleted before the rename puts the backup in its place. If the rename
        // fails, the original is already gone and only the backup copy remains.
        FileUtil.deleteDirectory(repoDir);

        File backupDir = backup.getBackupLocation();
        try {
            SVNFileUtil.rename(backupDir, repoDir);
        } catch (SVNException e) {
            this.failRestore(e, backupDir);
        }
    }

    /**
     * Throws an undeclared {@link TranslatorException} describing the failed backup restore
     *
     * @param t
     * @param backupDir
     */
    private void failRestore(Throwable t, File backupDir) {
        try {
            // With a cause, its message is appended, for example "...backup at '/b': access
            // denied."; without one, a plain message is used. Either way the method never returns
            // normally.
            if (t != null) {
                throw TranslatorException.wrapWithMessage(t, "Unable to restore git repository from backup at '%s': %s.", backupDir, t.getMessage());
            }
            throw TranslatorException.create("Unable to restore git repository from backup at '%s'.", backupDir);
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * The same undeclared-throw helper as in GitRepository: the unchecked cast lets failRestore
     * throw a checked exception without a throws clause.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

}
