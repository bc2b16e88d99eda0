/*
 * Gives one repository directory, reached through its GitRepository area, the services every
 * command needs: a lazily read configuration handle that refresh drops, sync settings, session and
 * listener slots, SVN access built from the configured URL, the uuid file, a file lock, and
 * removal of configuration files or of the whole directory. Subclasses supply the command objects
 * and uninstall, and onInitialize runs from this constructor. As a CommandContext it exposes the
 * area as the layout and takes the license file and logger from the ConfigContext.
 */
package org.tmatesoft.translator.command;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.translator.auth.AuthProvider;
import org.tmatesoft.translator.auth.FileAuthProvider;
import org.tmatesoft.translator.cli.ProgressMonitor;
import org.tmatesoft.translator.cli.StatusReporter;
import org.tmatesoft.translator.config.GitRepositoryHandle;
import org.tmatesoft.translator.config.HandleLoader;
import org.tmatesoft.translator.core.SyncSession;
import org.tmatesoft.translator.git.GitRepository;
import org.tmatesoft.translator.logging.Log;
import org.tmatesoft.translator.process.options.Settings;
import org.tmatesoft.translator.util.ConfigContext;
import org.tmatesoft.translator.util.FileUtil;
import org.tmatesoft.translator.util.Logger;
import org.tmatesoft.translator.util.TranslatorException;

import app.commit.SvnUrl;
import app.mibelio.errors.AppException;

/**
 * A repository directory the translator works in: its layout, its configuration and sync
 * locations, its lock, and the commands made for it.
 */
public abstract class AbstractRepository implements CommandContext {

    /**
     * Passed unchanged to RepositoryLock.acquire as the wait limit for the lock.
     */
    private static final long LOCK_TIMEOUT = 30000;

    private final ConfigContext context;
    private final GitRepository area;

    /**
     * Cached handle: filled on the first getConfig and set back to null by refresh, so the next
     * read sees the file again.
     */
    private GitRepositoryHandle config;
    private SyncSession session;
    /**
     * Only one listener is kept; addListener replaces it.
     */
    private SyncMode listener = SyncMode.DEFAULT;
    private Settings settings = Settings.DEFAULT;

    protected AbstractRepository(ConfigContext context, GitRepository area) {
        this.context = context;
        this.area = area;
        // onInitialize runs before any subclass constructor body or field initializer, so an
        // override cannot rely on subclass fields being set.
        onInitialize();
    }

    public abstract AbstractCommand newConfig();

    public abstract SyncService newSyncer();

    protected abstract void onInitialize();

    public abstract RepositoryIdentity computeIdentity();

    public abstract BaseCommand newFetcher();

    public abstract BaseCommand newPusher();

    public abstract void uninstall(boolean all, ProgressMonitor monitor, StatusReporter stats, SyncStrategy locker) throws TranslatorException;

    public GitRepository getArea() {
        return area;
    }

    public File getRepositoryDir() {
        return area.getRepositoryDir();
    }

    public boolean isDirectory() {
        return getRepositoryDir().isDirectory();
    }

    // -------------------------------------------------------------------------------------------
    // configuration

    public boolean isConfigured() {
        return area.getConfigFile().isFile();
    }

    /**
     * A configuration kept in the run directory, where it was written before it had a file of its
     * own.
     */
    public boolean hasLegacyConfig() {
        return getLegacyConfig().isFile();
    }

    public File getLegacyConfig() {
        return area.getRunConfigFile();
    }

    /**
     * The settings as configure wrote them, read once until refresh.
     */
    public GitRepositoryHandle getConfig() {
        if (config == null) {
            // The area's config is cast to GitRepositoryHandle; getHandle and getConfiguredHandle
            // return this same cached object.
            config = (GitRepositoryHandle) area.openGitConfig();
        }
        return config;
    }

    public GitRepositoryHandle getHandle() {
        return getConfig();
    }

    public GitRepositoryHandle getConfiguredHandle() {
        return getConfig();
    }

    public Map<String, String> getEnvironment() {
        return System.getenv();
    }

    public void loadSettings(Settings settings) {
        // Unlike resetSettings, this registers the subgit directory with the new settings.
        this.settings = settings;
        settings.registerDirectory(area.getSubgitDir());
    }

    /**
     * Forgets the state of earlier syncs, so the next sync starts the mirror anew.
     */
    public void resetSettings(Settings settings) {
        Log.get().info("Resetting the sync state of '%s'.", getRepositoryDir());
        // Deleting the run directory is what drops the earlier sync state; the new settings get no
        // directory registered here.
        FileUtil.deleteDirectory(area.getRunDir());
        this.settings = settings;
    }

    public Settings getSettings() {
        return settings;
    }

    // -------------------------------------------------------------------------------------------
    // sessions and locations

    public SyncSession createSession() {
        return SyncSession.create(null, area);
    }

    public void setSession(SyncSession session) {
        this.session = session;
    }

    public SyncSession getSession() {
        return session;
    }

    public void addListener(SyncMode listener) {
        // Replaces the current listener rather than adding a second one.
        this.listener = listener;
    }

    public SyncMode getListener() {
        return listener;
    }

    /**
     * The locations a configuration names: the repository itself, for its one SVN URL.
     */
    public List<SyncLocation> getLocations(GitRepositoryHandle handle) {
        List<SyncLocation> locations = new ArrayList<SyncLocation>();
        // At most one location: none when the handle has no SVN URL. Example: a handle with an SVN
        // URL gives a one-element list holding this repository and that handle.
        if (handle.getSvnUrl() != null) {
            locations.add(new SyncLocation(this, handle));
        }
        return locations;
    }

    public List<SyncLocation> getAllLocations() {
        // Empty, not an error, while the config file is missing.
        return isConfigured() ? getLocations(getConfig()) : Collections.<SyncLocation>emptyList();
    }

    // -------------------------------------------------------------------------------------------
    // SVN

    public AuthProvider getAuthentication() {
        // The uuid may be null here when the uuid file does not exist.
        return FileAuthProvider.create(area.getSubgitDir(), readUuid());
    }

    public SVNRepository openSvnRepository(GitRepositoryHandle handle) throws SVNException {
        SvnUrl url = handle.getSvnUrl();
        if (url == null) {
            throw new AppException("No SVN URL is configured for '" + getRepositoryDir() + "'");
        }
        return SVNRepositoryFactory.create(url.getUrl());
    }

    /**
     * The newest revision of the configured SVN repository.
     */
    public long getLatestRevision(GitRepositoryHandle handle) {
        // The session is closed in the finally block, so it is released even when asking for the
        // head revision throws.
        SVNRepository svn = openSvnRepository(handle);
        try {
            return svn.getLatestRevision();
        } finally {
            svn.closeSession();
        }
    }

    /**
     * Null while the uuid file is missing.
     */
    public String readUuid() {
        File uuidFile = area.getUuidFile();
        if (!uuidFile.isFile()) {
            return null;
        }
        try {
            // Read as UTF-8 and trimmed, so a trailing newline in the file is dropped; an
            // IOException is rethrown wrapped in AppException.
            return new String(Files.readAllBytes(uuidFile.toPath()), StandardCharsets.UTF_8).trim();
        } catch (java.io.IOException e) {
            throw AppException.wrap(e);
        }
    }

    /**
     * Writes a known uuid when the uuid file is missing.
     */
    public void writeUuid(String uuid) {
        File uuidFile = area.getUuidFile();
        // Never overwrites: an existing uuid file wins, and a null uuid writes nothing.
        if (uuid == null || uuidFile.isFile()) {
            return;
        }
        // The parent directory is created first so the write has somewhere to go.
        FileUtil.ensureDirectory(uuidFile.getParentFile());
        FileUtil.write(uuidFile, uuid.getBytes(StandardCharsets.UTF_8));
    }

    // -------------------------------------------------------------------------------------------
    // lock and removal

    /**
     * Waits a while for the repository's exclusive lock; null when another process keeps it.
     */
    public RepositoryLock acquireLock(GitRepositoryHandle handle, StatusReporter stats, SyncStrategy locker) throws TranslatorException {
        if (stats != null) {
            // stats may be null, in which case nothing is reported.
            stats.report("Locking '%s'.", getRepositoryDir());
        }
        RepositoryLock lock = RepositoryLock.acquire(new File(area.getSubgitDir(), "lock"), LOCK_TIMEOUT);
        // The strategy is flushed once acquire returns, whatever it returned.
        locker.flush();
        return lock;
    }

    /**
     * Removes the configuration, and the files the options name.
     */
    public void removeConfiguration(GitRepositoryHandle handle, EnumSet<UninstallOption> options, ProgressMonitor monitor) {
        monitor.step("Removing configuration of '%s'.", getRepositoryDir());
        // The configuration file and the legacy one are always removed; the options add authors,
        // passwords and logs.
        delete(area.getConfigFile());
        delete(getLegacyConfig());
        if (options.contains(UninstallOption.AUTHORS)) {
            delete(area.getAuthorsFile());
        }
        if (options.contains(UninstallOption.PASSWORDS)) {
            delete(area.getPasswdFile());
        }
        if (options.contains(UninstallOption.LOGS)) {
            deleteDirectory(area.getLogsDir());
        }
        // Drops the cached handle so later reads see the removed files; if a delete above throws,
        // this is not reached and the earlier deletions stay done.
        refresh();
    }

    private static void delete(File file) {
        // Null and missing files are skipped; only a file that exists and cannot be deleted
        // throws.
        if (file != null && file.isFile() && !file.delete()) {
            throw new AppException("Cannot delete '" + file + "'");
        }
    }

    /**
     * Removes the temporary files of the translator.
     */
    public void cleanup() throws TranslatorException {
        deleteDirectory(area.getTmpDir());
    }

    public void deleteDirectory(File dir) {
        FileUtil.deleteDirectory(dir);
    }

    /**
     * Removes the repository directory with everything in it.
     */
    public void removeRepository(GitRepositoryHandle handle) {
        // The handle is not used; the whole repository directory goes.
        deleteDirectory(getRepositoryDir());
    }

    // -------------------------------------------------------------------------------------------
    // as a command context

    @Override
    public RepositoryLayout getRepositoryLayout() {
        // The Git area is the layout that commands see.
        return area;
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
        // Clears only the cached configuration; session, settings and listener are kept.
        config = null;
    }
}
