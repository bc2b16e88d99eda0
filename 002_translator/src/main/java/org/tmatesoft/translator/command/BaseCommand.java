/*
 * Holds what one sync command run needs around an AbstractRepository: chained setters for
 * listener, settings, strategy, options, revision and flags, plus steps a subclass's execute calls
 * in turn. prepareConfig checks the SVN URL and registers the logs and run directories; loadState
 * reads the run-info state and sets the new direction; updateRevision moves both session and
 * state; afterSync and updateConfig make the context read its configuration again; saveState
 * writes the state with its error cleared.
 */
package org.tmatesoft.translator.command;

import java.io.File;

import org.tmatesoft.translator.cli.CommandOptions;
import org.tmatesoft.translator.config.GitRepositoryHandle;
import org.tmatesoft.translator.core.SyncSession;
import org.tmatesoft.translator.git.GitRepository;
import org.tmatesoft.translator.logging.Log;
import org.tmatesoft.translator.process.options.Settings;
import org.tmatesoft.translator.util.GitConfigException;
import org.tmatesoft.translator.util.RepositoryState;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * A sync command over a configured repository. Listener, settings and strategy read as DEFAULT
 * while unset; no revision (-1) is asked for unless one is set.
 */
public abstract class BaseCommand {

    private final AbstractRepository context;

    private SyncMode listener;
    private Settings settings;
    private SyncStrategy strategy;
    private CommandOptions options;
    private long revision = -1;
    private boolean prepared;
    private boolean backupRequired;
    /**
     * Hooks run unless setRunHooks(false) is called; prepared and backupRequired start false.
     */
    private boolean runHooks = true;
    /**
     * Set only by loadState; updateRevision and saveState both use it, so loadState must run
     * before either or they fail with a NullPointerException.
     */
    private RepositoryState state;

    protected BaseCommand(AbstractRepository context) {
        this.context = context;
    }

    public abstract void execute() throws TranslatorException;

    public AbstractRepository getContext() {
        return context;
    }

    public SyncMode getListener() {
        return listener == null ? SyncMode.DEFAULT : listener;
    }

    /**
     * Setters return this so a caller can chain them; passing null brings back the DEFAULT on
     * read.
     */
    public BaseCommand setListener(SyncMode listener) {
        this.listener = listener;
        return this;
    }

    public Settings getSettings() {
        return settings == null ? Settings.DEFAULT : settings;
    }

    public BaseCommand setSettings(Settings settings) {
        this.settings = settings;
        return this;
    }

    public SyncStrategy getStrategy() {
        return strategy == null ? SyncStrategy.DEFAULT : strategy;
    }

    public BaseCommand setStrategy(SyncStrategy strategy) {
        this.strategy = strategy;
        return this;
    }

    /**
     * The options the command was started with; null when none were given.
     */
    public CommandOptions getOptions() {
        return options;
    }

    public BaseCommand setOptions(CommandOptions options) {
        this.options = options;
        return this;
    }

    public long getRevision() {
        return revision;
    }

    public BaseCommand setRevision(long revision) {
        this.revision = revision;
        return this;
    }

    /**
     * True when the configuration was already prepared for this run.
     */
    public boolean isPrepared() {
        return prepared;
    }

    public BaseCommand setPrepared(boolean prepared) {
        this.prepared = prepared;
        return this;
    }

    public boolean isBackupRequired() {
        return backupRequired;
    }

    public BaseCommand setBackupRequired(boolean backupRequired) {
        this.backupRequired = backupRequired;
        return this;
    }

    public boolean shouldRunHooks() {
        return runHooks;
    }

    public BaseCommand setRunHooks(boolean runHooks) {
        this.runHooks = runHooks;
        return this;
    }

    public File getDirectory() {
        return context.getRepositoryDir();
    }

    public GitRepository getLayout() {
        return context.getArea();
    }

    /**
     * A sync needs an SVN URL, and the directories the run writes to.
     */
    protected void prepareConfig(GitRepositoryHandle handle) throws TranslatorException {
        if (handle.getSvnUrl() == null) {
            throw GitConfigException.create("No SVN URL is configured in '%s'.", getLayout().getConfigFile());
        }
        // With no settings set, getSettings returns Settings.DEFAULT, so the directories are
        // registered on Settings.DEFAULT itself.
        getSettings().registerDirectory(getLayout().getLogsDir());
        getSettings().registerDirectory(getLayout().getRunDir());
    }

    protected RepositoryState loadState(GitRepositoryHandle handle, SyncDirection direction) {
        state = RepositoryState.load(getLayout().getRunInfoFile());
        // The previous direction and revision are logged before the direction is overwritten with
        // this run's.
        Log.get().info("Last sync: %s at revision %s.", state.getDirection(), state.getRevision());
        state.setDirection(direction);
        return state;
    }

    protected void updateRevision(long revision, SyncSession session) {
        // Session and state get the same revision so that the state saved later matches the
        // session.
        session.setRevision(revision);
        state.setRevision(revision);
    }

    /**
     * Reads the configuration again, as the first pass may have changed it.
     */
    protected void afterSync(GitRepositoryHandle handle) {
        // Flushes first, then drops the cached configuration so the next read sees what the pass
        // wrote; the handle is not used.
        getStrategy().flush();
        context.refresh();
    }

    protected void finishSession(SyncSession session) {
        // Clears the context's session only if it is still this one, so a newer session set in the
        // meantime is kept.
        if (context.getSession() == session) {
            context.setSession(null);
        }
    }

    /**
     * The state saved here also marks the layout as initialized.
     */
    protected void saveState(GitRepositoryHandle handle) {
        // Any error recorded earlier in the state is cleared before it is saved.
        state.setError(null).save();
    }

    protected void updateConfig(GitRepositoryHandle handle) {
        // Saved before the refresh so that the context's next getConfig reads the saved file.
        handle.save();
        context.refresh();
    }
}
