package org.tmatesoft.translator.command;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.eclipse.jgit.internal.storage.file.FileRepository;
import org.eclipse.jgit.internal.storage.file.GC;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.errors.ConfigInvalidException;
import org.eclipse.jgit.storage.file.FileBasedConfig;
import org.eclipse.jgit.util.FS;
import org.tmatesoft.translator.auth.SyncContext;
import org.tmatesoft.translator.config.GitRepositoryHandle;
import org.tmatesoft.translator.git.GitRepository;
import org.tmatesoft.translator.logging.Log;
import org.tmatesoft.translator.process.options.Settings;
import org.tmatesoft.translator.sync.hooks.HookNames;
import org.tmatesoft.translator.util.FileUtil;
import org.tmatesoft.translator.util.GitConfigException;
import org.tmatesoft.translator.util.RepositoryState;
import org.tmatesoft.translator.util.TranslatorException;

import app.commit.Ancestor;
import app.commit.CreateRepositoryTask;
import app.commit.FileSystemAccess;
import app.commit.Monitor;
import app.commit.Options;
import app.commit.PushOperation;
import app.commit.RefName;
import app.commit.RefUpdateOp;
import app.commit.Revision;
import app.commit.SvnUrl;
import app.commit.TransportType;
import app.commit.UpdateToRevisionOperation;
import app.mibelio.core.BranchInfo;
import app.mibelio.core.MibeLioRepository;
import app.mibelio.core.RefFilter;
import app.mibelio.errors.AppException;

/**
 * One SVN location and the Git repository that mirrors it. Its work is done by the engine: the
 * SVN remote is made by CreateRepositoryTask, revisions are fetched by UpdateToRevisionOperation,
 * and each fetched commit is mapped by a RevisionMapStorage set as the repository's history index.
 */
public class SyncLocation {

    private static final TransportType REMOTE = TransportType.SVN;

    private final AbstractRepository repository;
    private final GitRepositoryHandle handle;

    private long startRevision = -1;
    private long latestRevision = -1;
    private Settings settings;
    private RepositoryState state;
    private SyncContext context;
    private List locations;
    private boolean locked;
    private MibeLioRepository session;

    public SyncLocation(AbstractRepository repository, GitRepositoryHandle handle) {
        this.repository = repository;
        this.handle = handle;
    }

    public String getName() {
        return getGitDirectory().getName();
    }

    public GitRepositoryHandle getHandle() {
        return handle;
    }

    public File getGitDirectory() {
        return repository.getRepositoryDir();
    }

    public RepositoryState getState() {
        if (state == null) {
            state = RepositoryState.load(repository.getArea().getRunInfoFile());
        }
        return state;
    }

    /**
     * True while the repository lock is held for this location.
     */
    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    /**
     * The refs a push sends when its options name none.
     */
    public void setLocations(List locations) {
        this.locations = locations;
    }

    public List getLocations() {
        return locations;
    }

    // -------------------------------------------------------------------------------------------
    // the Git repository and its SVN remote

    /**
     * True once the engine's SVN remote is configured in the Git repository.
     */
    public boolean exists() {
        if (RepositoryLocator.findGitDir(getGitDirectory()) == null) {
            return false;
        }
        return getSession().hasSvnRemotes();
    }

    /**
     * Adds the SVN remote with the configured URL and trunk, branches and tags mappings.
     */
    public void create() {
        SvnUrl url = handle.getSvnUrl();
        if (url == null) {
            throw new AppException("No SVN URL is configured for '" + getGitDirectory() + "'");
        }
        RefFilter filter = new RefFilter(mapping("trunk"), mapping("branches"), mapping("tags"));
        new CreateRepositoryTask(getSession(), url, filter, REMOTE, new Options(true, false, false, false, false)).run(Monitor.NONE);
        if (startRevision < 0 && handle.getRevision() >= 0) {
            startRevision = handle.getRevision();
        }
    }

    private Ancestor mapping(String name) {
        String value = handle.getConfig().getString("svn", null, name);
        return value == null ? null : new Ancestor(value);
    }

    /**
     * The configured SVN URL must still be the one the repository mirrors.
     */
    public void updateConfiguration() throws GitConfigException {
        BranchInfo remote = getSession().getSvnConfig().getBranch(REMOTE);
        SvnUrl configured = handle.getSvnUrl();
        if (remote != null && configured != null && !configured.equals(remote.getRootUrl())) {
            throw GitConfigException.create("SVN URL '%s' differs from the mirrored '%s'.", configured, remote.getRootUrl());
        }
    }

    /**
     * True once a sync of this layout saved its state.
     */
    public boolean isInitialized(GitRepository layout) {
        return layout.getRunInfoFile().isFile();
    }

    /**
     * Forgets everything mirrored: the engine's SVN metadata, its remote and every ref but the
     * branch HEAD names, which the next fetch writes anew.
     */
    public void reset() {
        MibeLioRepository repo = getSession();
        String head;
        try {
            head = repo.getRepository().getFullBranch();
        } catch (IOException e) {
            throw AppException.wrap(e);
        }
        for (Ref ref : repo.getRepository().getAllRefs().values()) {
            if (!ref.isSymbolic() && !ref.getName().equals(head)) {
                RefUpdateOp.deleteRef(repo, new RefName(ref.getName()));
            }
        }
        File metaDir = repo.getLocation().getMetaDir();
        File configFile = new File(repo.getRepository().getDirectory(), Constants.CONFIG);
        close();
        // The fetch state goes first, so a remote left behind by a failure is made anew, not
        // taken for one that has fetched.
        FileUtil.deleteDirectory(metaDir);
        FileBasedConfig config = new FileBasedConfig(configFile, FS.DETECTED);
        try {
            config.load();
            for (String name : config.getSubsections("svn-remote")) {
                config.unsetSection("svn-remote", name);
            }
            config.save();
        } catch (IOException | ConfigInvalidException e) {
            throw AppException.wrap(e);
        }
    }

    /**
     * Makes the SVN remote again when a reset removed it.
     */
    public void prepare() {
        if (!exists()) {
            create();
        }
    }

    public void validate() throws GitConfigException {
        if (!exists()) {
            throw GitConfigException.create("'%s' has no SVN remote.", getGitDirectory());
        }
        updateConfiguration();
    }

    public void configure(SyncContext context) {
        this.context = context;
    }

    public boolean hasSettings() {
        return settings != null;
    }

    public void applySettings(Settings settings) {
        this.settings = settings;
    }

    public void updateSettings(Settings settings) {
        this.settings = settings;
    }

    public void initState(Settings settings, RepositoryState state) {
        this.settings = settings;
        this.state = state;
    }

    public void setStartRevision(long revision, SyncContext context) {
        this.startRevision = revision;
        configure(context);
    }

    /**
     * The fetch goes no further than this revision.
     */
    public void setLatestRevision(long revision) {
        this.latestRevision = revision;
    }

    /**
     * True when a mirrored branch has a commit that no SVN revision stands for yet.
     */
    public boolean isGitToSvn() {
        if (!exists()) {
            return false;
        }
        MibeLioRepository repo = getSession();
        try {
            for (Ref ref : repo.getRepository().getRefDatabase().getRefs(Constants.R_HEADS).values()) {
                if (repo.getObjectCreator().find(Revision.wrap(ref.getObjectId())) == null) {
                    return true;
                }
            }
        } catch (IOException e) {
            throw AppException.wrap(e);
        }
        return false;
    }

    // -------------------------------------------------------------------------------------------
    // sessions

    /**
     * The engine's repository for this location. Unless the mode is SNAPSHOT, the commits it
     * maps are recorded as notes and reported to the mode. The caller closes it.
     */
    public MibeLioRepository openSession(SyncMode mode) {
        MibeLioRepository repo = MibeLioRepository.open(getGitDirectory(), context, FileSystemAccess.DEFAULT);
        if (mode != SyncMode.SNAPSHOT) {
            repo.setObjectCreator(new RevisionMapStorage(repo, mode));
        }
        return repo;
    }

    /**
     * Gets a session ready for reading: fresh credentials and an SVN remote to read.
     */
    public static void prepare(MibeLioRepository session, SyncContext context) {
        context.refresh();
        if (!session.hasSvnRemotes()) {
            throw new AppException("'" + session.getLocation().getDirectory() + "' does not mirror SVN yet");
        }
    }

    private MibeLioRepository getSession() {
        if (session == null) {
            session = openSession(SyncMode.SNAPSHOT);
        }
        return session;
    }

    // -------------------------------------------------------------------------------------------
    // sync

    /**
     * Fetches new SVN revisions when asked to, then sends the Git commits made since.
     */
    public void sync(SyncContext context, boolean fetch, SyncMode mode, SyncStrategy strategy) throws TranslatorException {
        configure(context);
        if (fetch) {
            fetch(context, mode, strategy, null);
        }
        if (isGitToSvn()) {
            push(context, mode, strategy, null);
        }
    }

    /**
     * Without options or a lock held by the caller, the repository lock is taken for the fetch.
     */
    public void fetch(SyncContext context, SyncMode mode, SyncStrategy strategy, FetchOptions options) throws TranslatorException {
        configure(context);
        RepositoryLock lock = null;
        if (options == null || !options.isWrite()) {
            lock = repository.acquireLock(handle, null, strategy);
            if (lock == null) {
                throw TranslatorException.create("Failed to obtain exclusive lock on '%s'.", getGitDirectory());
            }
        }
        close();
        MibeLioRepository repo = openSession(mode);
        try {
            UpdateToRevisionOperation fetch = new UpdateToRevisionOperation(repo, REMOTE, new LocationListener());
            if (startRevision >= 0 && repo.getSvnLastRev() <= 0) {
                fetch.setTargetMinimalRevision(startRevision);
            }
            if (latestRevision >= 0) {
                fetch.setTargetRevision(latestRevision);
            }
            fetch.run(Monitor.NONE);
            strategy.flush();
        } finally {
            repo.close();
            if (lock != null) {
                lock.release();
            }
        }
    }

    /**
     * Nothing to send is done at once. Otherwise the engine's PushOperation sends each mirrored
     * branch's new commits, one SVN revision each, and moves the branch onto the revisions
     * fetched back, under the repository lock unless the options say the caller holds it.
     */
    public void push(SyncContext context, SyncMode mode, SyncStrategy strategy, PushOptions options) throws TranslatorException {
        if (!isGitToSvn()) {
            return;
        }
        configure(context);
        RepositoryLock lock = null;
        if (options == null) {
            lock = repository.acquireLock(handle, null, strategy);
            if (lock == null) {
                throw TranslatorException.create("Failed to obtain exclusive lock on '%s'.", getGitDirectory());
            }
        }
        close();
        MibeLioRepository repo = openSession(mode);
        try {
            PushOperation push = new PushOperation(repo, new LocationListener());
            push.setCreateRemoteDirs(true);
            if (options != null) {
                push.setFailFast(options.isFailFast());
                push.setForceCreate(options.isForceCreate());
                push.setOverwrite(options.isOverwrite());
                push.setKeepTags(options.isKeepTags());
                push.setCreateBranch(options.isCreateBranch());
                push.setCheckLocal(options.isCheckLocal());
                push.setSkipMergeInfo(options.isSkipMergeInfo());
            }
            for (Ref ref : repo.getRepository().getRefDatabase().getRefs(Constants.R_HEADS).values()) {
                RefName branch = new RefName(ref.getName());
                if (options != null && options.getPaths() != null && !options.getPaths().contains(branch.getName())) {
                    continue;
                }
                if (repo.getObjectCreator().find(Revision.wrap(ref.getObjectId())) == null) {
                    // The mirror fetches each branch straight into its own ref, so the ref is its
                    // own SVN mapping.
                    if (!repo.hasSvnMapping(branch)) {
                        repo.setMapping(branch, REMOTE, branch);
                    }
                    push.addBranch(branch);
                }
            }
            push.run(Monitor.NONE);
            strategy.flush();
        } catch (IOException e) {
            throw TranslatorException.wrap(e);
        } finally {
            repo.close();
            if (lock != null) {
                lock.release();
            }
        }
    }

    public void compact() {
        MibeLioRepository repo = getSession();
        try {
            new GC((FileRepository) repo.getRepository()).gc();
        } catch (IOException | java.text.ParseException e) {
            throw AppException.wrap(e);
        }
    }

    /**
     * Runs the hook when the layout has a hooks directory holding it.
     */
    public void runHook(HookNames hook) throws TranslatorException {
        File hooksDir = repository.getArea().getHooksDir();
        File script = hooksDir == null ? null : new File(hooksDir, hook.getFileName());
        if (script == null || !script.canExecute()) {
            return;
        }
        try {
            Process process = new ProcessBuilder(script.getAbsolutePath(), getGitDirectory().getAbsolutePath()).inheritIO().start();
            if (process.waitFor() != 0) {
                throw TranslatorException.create("Hook '%s' failed with exit code %s.", script, process.exitValue());
            }
        } catch (IOException | InterruptedException e) {
            throw TranslatorException.wrap(e);
        }
    }

    public void close() {
        if (session != null) {
            session.close();
            session = null;
        }
    }

    /**
     * Ends the location's work without running its hooks.
     */
    public void shutdown() {
        Log.get().info("Location '%s' done.", getName());
        close();
    }
}
