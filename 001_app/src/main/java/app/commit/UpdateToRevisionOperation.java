/*
 * Fetches one Subversion branch into the Git-side repository, up to HEAD or up to a target
 * revision, and finds the branch by its location. doRun loads flags from repository metadata,
 * resolves the branch and a cached HEAD, and hands off to fetchUpTo. fetchUpTo works out the start
 * revision and calls fetchWithRetries, which reruns fetchLogEntries after transient errors.
 * fetchLogEntries builds an editor chain and reads the log one entry or one glued batch at a time.
 * For each step it drives Subversion updates and switches through the chain and marks that step
 * fetched. Most setters write into the shared FetchSettings, so fetchState must be set before they
 * run.
 */
package app.commit;

import app.mibelio.core.AppLogger;
import app.mibelio.core.BranchInfo;
import app.mibelio.core.BranchRef;
import app.mibelio.core.EditNode;
import app.mibelio.core.FetchState;
import app.mibelio.core.MibeLioRepository;
import app.mibelio.core.NodeContent;
import app.mibelio.core.PathIndex;
import app.mibelio.core.PathUtil;
import app.svn.git.bridge.core.ProgressReporter;
import app.mibelio.core.RefFilter;
import app.mibelio.core.RepoHelper;
import app.mibelio.core.ConversionListener;
import app.mibelio.core.SvnRemoteConfig;
import app.svn.git.bridge.core.UpdateTargets;
import app.svn.git.bridge.core.editor.BasicEditor;
import app.svn.commit.ChangeFilter;
import app.svn.git.bridge.core.editor.ChangeRecorder;
import app.svn.commit.CommitEditor;
import app.svn.commit.CompositeEditor;
import app.svn.commit.ContentCallback;
import app.svn.commit.DeltaEditor;
import app.svn.commit.EditorHandler;
import app.svn.git.bridge.core.editor.EditorWrapper;
import app.svn.git.bridge.core.editor.EntryWalker;
import app.svn.commit.ListEditorChain;
import app.svn.commit.NodeEditor;
import app.svn.git.bridge.core.editor.PathEditor;
import app.svn.commit.PathSpec;
import app.svn.git.bridge.core.editor.PrefixedEditor;
import app.svn.git.bridge.core.editor.ReportingEditor;
import app.svn.git.bridge.core.editor.RootEditor;
import app.mibelio.core.filter.FilterSet;
import app.svn.git.bridge.core.log.LogIterator;
import app.svn.git.bridge.core.log.LogStream;
import app.mibelio.core.notify.ChangeNotifier;
import app.mibelio.core.options.SvnOptions;
import app.svn.commit.ChangeInfo;
import app.svn.commit.RecordObserver;

import app.mibelio.errors.AppException;
import app.mibelio.errors.ErrorCode;
import app.mibelio.errors.JoinCheckException;
import app.mibelio.errors.TransientException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.tmatesoft.svn.core.SVNAuthenticationException;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNLogEntryPath;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.wc.SVNCancellableEditor;
import org.tmatesoft.svn.core.io.ISVNEditor;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.svn.util.SVNDebugLog;

/**
 * This class fetches the given branch from {@link MibeLioRepository}.
 */
public class UpdateToRevisionOperation extends AbstractOperation {
    
    /**
     * Constant to denote that revision is not specified.
     */
    public static final long NO_REVISION = -1;
    
    /**
     * The Subversion location being fetched. It keys the base and history revisions read from
     * metadata, and it decides through isSvnBacked how progress is recorded.
     */
    private final TransportType location;
    private final SyncListener handler;
    /**
     * Both constructors leave this null, so doRun looks the branch up in the remote configuration
     * by location.
     */
    private final BranchInfo baseLocation;
    /**
     * A session created once per operation and shared by the editor chain, the commit or composite
     * editor and the entry walker. After each step its current revision is compared with
     * maxRevision to stop early.
     */
    private final ReposSession revisionLog;
    
    private RefUpdater sink;
    /**
     * These five flags are filled by loadOptions at the start of doRun, so no setter affects them.
     * They are passed to the editors and decide which PathSpec kinds the path tracker records.
     */
    private boolean fetchProperties;
    private boolean fetchContents;
    private boolean fetchDeletions;
    private boolean followCopies;
    private boolean fetchFullHistory;
    /**
     * The settings object that most setters write through. setFetchState replaces it outright.
     * setFetchStateFrom passes the current settings into its replacement.
     */
    private FetchSettings fetchState;
    /**
     * -1 means unknown. loadOptions reads it from metadata for the location, recordBaseRevision
     * fills it in when it is still unknown, and the fetch loop may raise it during an initial
     * fetch.
     */
    private long baseRevision;
    private ChangeNotifier filter;
    private ProgressListener progressListener;
    private ConversionListener conversionListener;
    private ChangeFilter editorFilter;
    private ContentCallback contentCallback;
    private RecordObserver recordObserver;
    private AttemptCounter retryPolicy;
    private TraceSink traceSink;
    /**
     * Stays NO_REVISION until resolveHead first queries the branch. After that, every range check
     * and log opening in this instance uses that same HEAD, across retries too.
     */
    private long cachedHead;
    /**
     * The log stream opened by the latest fetchLogEntries pass. updateWorkingCopy hands it to the
     * update targets and asks it for the URL to read a revision from, so it must be set before any
     * update runs.
     */
    private LogStream history;
    /**
     * Long.MAX_VALUE means no limit, because no current revision can exceed it.
     */
    private long maxRevision = Long.MAX_VALUE;
    
    /**
     * Creates new instance of the operation.
     * 
     * @param repo the repo
     * @param branch the branch info
     * @param handler the handler of synchronization events
     */
    public UpdateToRevisionOperation(MibeLioRepository repo, 
            BranchInfo branch, SyncListener handler) {
        // Delegates with the branch's location only. The BranchInfo itself is not kept, so doRun
        // resolves the branch again from the configuration.
        this(repo, branch.getLocation(), handler);
    }
    
    /**
     * Creates new instance of the operation.
     * 
     * @param repo the repo
     * @param location performs fetching to this branch
     * @param handler the handler of synchronization events    
     */
    public UpdateToRevisionOperation(MibeLioRepository repo, 
            TransportType location, SyncListener handler) {
        // cachedHead starts at NO_REVISION so that the first resolveHead call asks the branch.
        // Retries default to unlimited. The other collaborators are filled in by init.
        super(repo);
        this.handler = handler;
        this.location = location;
        this.baseLocation = null;
        this.revisionLog = new ReposSession();
        this.cachedHead = NO_REVISION;
        this.retryPolicy = AttemptCounter.unlimited();
    }
    
    /**
     * Checks object invariants of this object.
     */
    @Override
    protected void check() {
        // A target revision of -1 means HEAD. Any other value must be positive and not below the
        // minimal target revision; for example, target 50 with minimal 60 fails. The sink, handler
        // and filter must also be set, and init gives them defaults.
        SvnSettings settings = fetchState.getSettings();
        AppLogger.check(
                settings.getTargetRevision() == -1
                || settings.getTargetRevision() > 0);
        AppLogger.check(
                settings.getTargetRevision() == -1
                || settings.getTargetRevision() >= settings.getTargetMinimalRevision());
        AppLogger.check(sink);
        AppLogger.check(handler);
        AppLogger.check(filter);
    }

    /**
     * Performs the operation.
     * 
     * @param monitor monitors operation execution 
     */
    @Override
    public void doRun(Monitor monitor) throws AppException {
        // Metadata flags are loaded before the branch is resolved, so the editors built later in
        // this run see the current values.
        loadOptions();
        SvnRemoteConfig remoteConfig = repo.getSvnConfig();
        if (baseLocation != null) {
            fetchRange(repo.branchRef(baseLocation), monitor);
        } else {
            BranchInfo branchInfo = remoteConfig.getBranch(location);
            fetchRange(repo.branchRef(branchInfo), monitor);
        }
    }
    
    /**
     * Initializes this object.
     */
    @Override
    protected void init() {
        // setFetchState must come before setFetchStateFrom, because the latter reads the current
        // settings to build its replacement. The same holds for every setter that writes through
        // fetchState.getSettings(). The content callback and the trace sink start empty.
        setFetchState(FetchSettings.create());
        setSink(RefUpdater.DEFAULT_UPDATER);
        setFilter(ChangeNotifier.DEFAULT);
        setFetchStateFrom(SvnOptions.DEFAULT);
        setConversionListener(ConversionListener.DEFAULT);
        setEditorFilter(ChangeFilter.DEFAULT);
        setContentCallback(null);
        setRecordObserver(RecordObserver.NONE);
        setRetryPolicy(AttemptCounter.unlimited());
        setTraceSink(null);
    }  

    
    // ------------------------------------------------------------------------
    //  Options
    // ------------------------------------------------------------------------
    
    /**
     * Sets full fetch state.
     * 
     * @param state the state to set
     */
    public void setFetchState(FetchSettings state) {
    	// Replaces the settings outright. Values given earlier through setters such as
    	// setTargetRevision are dropped unless the new state carries them.
    	this.fetchState = state;
    }
    
    /**
     * Sets svn change notifier.
     * 
     * @param filter the filter to set
     */
    public void setFilter(ChangeNotifier filter) {
        this.filter = filter;
    }
    
    /**
     * Sets Git ref updater.
     * 
     * @param sink
     *          updater
     */
    public void setSink(RefUpdater sink) {
    	this.sink = sink;
    }
    
    /**
     * Specifies the local branch to checkout after successful fetch.
     * 
     * @param localBranch
     *          branch name
     */    
    public void setLocalBranchToCheckout(RefName localBranch) {
        // Used only after the first fetch of a non-bare repository, when fetchLogEntries checks
        // out a branch.
        fetchState.getSettings().setLocalBranchToCheckout(localBranch);
    }
    
    /**
     * Specifies the branch to map the local branch to.
     * 
     * @param branch
     *          branch to map the local branch to
     */
    public void setBranch(Ancestor branch) {
        // When this is left null, fetchLogEntries checks out the layout's default target instead.
        fetchState.getSettings().setBranchBindingToCheckout(branch);
    }
    
    /**
     * Indicates whether several revisions may be glued into one fetch step.
     * 
     * @param glue
     *          glue revisions
     */
    public void setGlueFeature(boolean glue) {
        // With glue on, fetchLogEntries uses a CompositeEditor and may batch several log entries
        // into one step. With glue off, each step handles a single entry through a CommitEditor.
        fetchState.getSettings().setGlueFeature(glue);
    }
    
    /**
     * Indicates whether the copy-froms are to be sent or not.
     * 
     * @param sendCopyFroms
     *          whether to send copy-froms
     */
    public void setSendCopyFroms(boolean sendCopyFroms) {
        // Even when true, copy sources are sent only on steps after the first, outside an initial
        // fetch, and when the step does not overlap revisions whose copy sources cannot be
        // resolved.
        fetchState.getSettings().setSendCopyFroms(sendCopyFroms);
    }
    
    /**
     * Specifies the revision to fetch up to.
     * 
     * @param revision
     *          revision
     */
    public void setTargetRevision(long revision) {
    	// -1 fetches up to HEAD. A value above HEAD makes fetchRange throw before anything is
    	// fetched.
    	fetchState.getSettings().setTargetRevision(revision);
    }
    
    /**
     * Specifies the minimal revision to fetch.
     * 
     * @param revision
     *          revision
     */
    public void setTargetMinimalRevision(long revision) {
    	// fetchUpTo starts one below this revision (100 starts from 99) unless the branch is
    	// already fetched further. It stores the value in metadata when it changed. For svn-backed
    	// locations fetchUpTo overwrites it with the end revision.
    	fetchState.getSettings().setTargetMinimalRevision(revision);
    }
    
    /**
     * Indicates whether the log should start at the last modified 
     * revision of the branch.
     * 
     * @param value
     *          use last modified revision
     */
    public void setUseLastModifiedRevision(boolean value) {
    	// When set, an initial fetch opens the log at the revision reported for the branch
    	// directory, instead of at startRevision + 1. This needs the branch to exist at that first
    	// probed revision.
    	fetchState.getSettings().setUseLastModifiedRevision(value);
    }
    
    /**
     * Indicates whether git-svn compatible parent searching should be used.
     * 
     * @param value
     *          use git-svn compatible parent searching
     */
    public void setMibeLioCompatibleParentSearching(boolean value) {
    	fetchState.getSettings().setMibeLioCompatibleParentSearching(value);
    }
    
    /**
     * Sets the skip-UUID-check option.
     * 
     * @param value
     *          skip UUID check
     */
    public void setSkipUuidCheck(boolean value) {
    	fetchState.getSettings().setSkipUuidCheck(value);
    }
    
    /**
     * Indicates whether empty directories should be created after checkout.
     * 
     * @param value
     *          create empty directories
     */
    public void setCreateEmptyDirectories(boolean value) {
        fetchState.getSettings().setCreateEmptyDirectories(value);
    }
    
    /**
     * Specifies the merge parents to substitute.
     * 
     * @param parents
     *          merge parents
     */
    public void setSubstituteMergeParents(Collection parents) {
        // These are preloaded into the CommitEditor, so they have no effect in glue mode.
        fetchState.getSettings().setSubstituteMergeParents(parents);
    }
    
    /**
     * Specifies the revision to substitute.
     * 
     * @param revision
     *          revision
     */
    public void setSubstituteRevision(long revision) {
        // Given to the CommitEditor as its last revision, so it matters only when glue is off.
        fetchState.getSettings().setSubstituteRevision(revision);
    }
    
    /**
     * Specifies progress listener for this operation.
     * 
     * @param listener
     *          listener
     */
    public void setProgressListener(ProgressListener listener) {
        // Optional. Before each step it receives three values: the base revision from metadata (-1
        // is reported as 0), the step's lower bound and the end revision.
        this.progressListener = listener;
    }
    
    /**
     * Specifies the state source for this fetch operation.
     * 
     * @param source
     *          state source
     */
    public void setFetchStateFrom(SvnOptions source) {
        // fetchState must already be set, because its settings are passed into the new object.
        // fetchLogEntries later hands fetchState.getOptions() to the log it opens.
        this.fetchState = new FetchSettings(fetchState.getSettings(), source);
    }

    /**
     * Specifies the listener to be notified of each fetched commit.
     * 
     * @param listener
     *          listener
     */    
    public void setConversionListener(ConversionListener listener) {
        // Passed to the commit or composite editor each time a collector takes an entry.
        this.conversionListener = listener;
    }
    
    /**
     * Specifies the filter to be used on this operation.
     * 
     * @param filter
     *          filter
     */
    public void setEditorFilter(ChangeFilter filter) {
        this.editorFilter = filter;
    }    
    
    /**
     * Specifies the content callback to be used on update.
     * 
     * @param callback
     *          callback
     */
    public void setContentCallback(ContentCallback callback) {
        this.contentCallback = callback;
    }

    /**
     * Specifies the store of commits made earlier, which the fetch reuses.
     * 
     * @param observer
     *          commit store
     */
    public void setRecordObserver(RecordObserver observer) {
        // Passed to the commit or composite editor along with each entry that is taken.
        this.recordObserver = observer;
    }

    /**
     * Specifies how much to retry on network errors.
     * 
     * @param policy
     *          retry policy
     */
    public void setRetryPolicy(AttemptCounter policy) {
        // fetchWithRetries treats null as unlimited. The policy object is reset or consumed in
        // place, so a policy reused across runs keeps its remaining attempts.
        this.retryPolicy = policy;
    }
    
    /**
     * Specifies the writer for trace messages.
     * 
     * @param sink
     *          writer
     */
    public void setTraceSink(TraceSink sink) {
        // Receives copy reports for each log entry a collector skips or takes. An entry that is
        // put back is reported when it is read again.
        this.traceSink = sink;
    }
    
    /**
     * Specifies the revision not to fetch beyond.
     * 
     * @param maxRevision
     *          revision to fetch until
     */
    public void setMaxRevision(long maxRevision) {
        // Once the session's current revision exceeds this value, the loop stops after that step.
        // The checkout and the final mark then use that step's revision as the end.
        this.maxRevision = maxRevision;
    }
    
    /**
     * Indicates whether fetching of the minimal revision should be optimized.
     * 
     * @param value
     *          optimize minimal revision fetch
     */
    public void setOptimizeMinimalRevisionFetch(boolean value) {
    	// Lets applyGlued fetch branch by branch on the first step. This also needs a base
    	// revision above 1, a location that is not svn-backed, and hasSingleNonRoot to hold.
    	fetchState.getSettings().setOptimizeMinimalRevisionFetch(value);
    }
    
    // ------------------------------------------------------------------------
    //  Helpers
    // ------------------------------------------------------------------------
    
    /**
     * Loads fetch options from the repository metadata.
     */
    private void loadOptions() {
        // Metadata is reloaded on every run, so values saved by earlier runs are picked up. The
        // base revision read here may still be -1; recordBaseRevision fills it in later.
        FetchState fetchMeta = repo.getSvnMeta();
        fetchMeta.load();
        // These flags come only from repository metadata.
        fetchProperties = fetchMeta.shouldFetchProperties();
        fetchContents = fetchMeta.shouldFetchContents();
        fetchDeletions = fetchMeta.shouldFetchDeletions();
        followCopies = fetchMeta.shouldFollowCopies(); 
        fetchFullHistory = fetchMeta.shouldFetchFullHistory();
        baseRevision = fetchMeta.getBaseRevision(location);
    }
    
    /**
     * Fetches the branch revision-wise. 
     * 
     * @param branch the branch to fetch
     * @param monitor the progress monitor
     */
    private void fetchRange(BranchRef branch, Monitor monitor) throws AppException {
        // HEAD is resolved before the target is checked, so the check and the log use the same
        // cached value. Example: with HEAD at 200, target 250 throws and target -1 fetches to 200.
        SvnSettings settings = fetchState.getSettings();
        AppLogger.get().info("Fetching " + branch.getInfo().getName() + " up to revision=" 
                + (settings.getTargetRevision() == -1 ? "HEAD" : settings.getTargetRevision()));
        long headRevision = resolveHead(branch);
        if (settings.getTargetRevision() == -1) {
            fetchUpTo(headRevision, monitor, branch);
        } else {
            if (settings.getTargetRevision() > headRevision) {
                throw new AppException("Revision r" + settings.getTargetRevision() 
                        + " is not present at " + branch.getLocation());
            }
            fetchUpTo(settings.getTargetRevision(), monitor, branch); 
        }
    }

    /**
     * Resolves branch HEAD revision and caches the value on subsequent requests.
     * The cached value is used for working with the same HEAD revision value.
     * 
     * @param branch branch
     * @return branch head revision
     */
    private long resolveHead(BranchRef branch) {
        // The cache lasts as long as the object. A second run on the same instance keeps the first
        // HEAD.
        if (cachedHead == NO_REVISION) {
            cachedHead = branch.getHeadRevision();
        }
        return cachedHead;
    }

    /**
     * Fetches synchronously svn log entries from {@code baseRevision} to 
     * {@code revision} and updates Git references.
     * 
     * @param revision the revision to fetch up to
     * @param monitor the progress monitor
     * @param branch the branch
     */
    private void fetchUpTo(final long revision, final Monitor monitor, 
            final BranchRef branch) throws AppException {
        // A branch that was never fetched reports -1 and is treated as fetched up to 0.
        SvnSettings settings = fetchState.getSettings();
        long lastRevision = branch.getLastRevision();
        if (lastRevision == -1L) {
            lastRevision = 0L;
        }
        // For svn-backed locations the minimal revision is forced to the end revision, so the
        // range starts just below it. For other locations the base revision is recorded first, if
        // it is still unknown.
        if (isSvnBacked()) {
            settings.setTargetMinimalRevision(revision);
        } else {
            recordBaseRevision(branch);
        }
        long startRevision;
        // Example: minimal 100 gives start 99. Metadata is written only when the stored minimal
        // revision differs from this one.
        if (settings.getTargetMinimalRevision() == -1) {
            startRevision = 0L;
        } else {
            startRevision = settings.getTargetMinimalRevision() - 1L;
            FetchState fetchMeta = repo.getSvnMeta();
            fetchMeta.load();
            if (fetchMeta.getMinimalRevisionFor(branch.getKey()) 
                    != settings.getTargetMinimalRevision()) {
                fetchMeta.setMinimalRevisionFor(
                        branch.getKey(), 
                        settings.getTargetMinimalRevision());
                fetchMeta.save();
             }
        }
        // The range never starts below what was already fetched: fetched 150 with minimal 100
        // gives start 150. fetchBase is true only when the minimal revision pushed the start above
        // the fetched revision, as with fetched 0 and minimal 100.
        startRevision = Math.max(lastRevision, startRevision);
        // A location that is not svn-backed is skipped once its start reaches the end. svn-backed
        // locations run even then.
        if (startRevision < revision || isSvnBacked()) {
            fetchWithRetries(startRevision, 
                    revision, monitor, branch, startRevision > lastRevision);
        }
    }
    
    /**
     * Records base revision for this branch if it is not known yet.
     * 
     * @param branch branch to fetch
     */
    private void recordBaseRevision(BranchRef branch) {
        // A base revision that is already known (not -1) is kept. Otherwise the branch's own base
        // revision is tried, then the minimal target revision, and the result is written to
        // metadata.
        SvnSettings settings = fetchState.getSettings();
        if (baseRevision != -1) {
            return;
        }
        baseRevision = branch.getBaseRevision();
        if (baseRevision == -1) {
            baseRevision = settings.getTargetMinimalRevision();
        }
        storeBaseRevision(branch);
    }

    /**
     * Stores base revision for this branch.
     * 
     * @param branch branch to fetch
     */
    private void storeBaseRevision(BranchRef branch) {
        // Metadata is reloaded, and saved only when the stored value for this branch key differs,
        // so repeated calls with the same value write nothing.
        FetchState fetchMeta = repo.getSvnMeta();
        fetchMeta.load();
        if (fetchMeta.getRevisionFor(
                branch.getKey()) != baseRevision) {
            fetchMeta.setRevisionFor(
                    branch.getKey(),
                    baseRevision);
            fetchMeta.save();
        }
    }
    
    /**
     * Fetches log entries with retrying after temporary network errors.
     * 
     * @param startRevision first revision to fetch
     * @param endRevision last revision to fetch
     * @param monitor progress monitor
     * @param branch branch
     * @param fetchBase whether to fetch base revisions 
     */
    private void fetchWithRetries(long startRevision, 
            long endRevision, Monitor monitor, BranchRef branch, boolean fetchBase) throws AppException {
        // The one-element arrays are mutable holders shared with each RangeOffsetHandler, which
        // serves as the monitor for a pass. The fetched counts and the progress flag therefore
        // carry over between attempts.
        AttemptCounter attempts = retryPolicy == null
                ? AttemptCounter.unlimited()
                : retryPolicy;
        long[] totalFetched = new long[]{0L};
        long[] currentFetched = new long[]{0L};
        boolean[] progressFlag = new boolean[1];
        TransientException lastError = null;        
        // If the policy has no attempts left at entry, no pass runs and the method returns without
        // error.
        while (attempts.hasRemaining()) {
            try {
                // The flag is cleared for each pass. A transient failure after progress resets the
                // policy instead of consuming an attempt, so only passes that make no progress use
                // attempts up.
                progressFlag[0] = false;
                fetchLogEntries(startRevision, endRevision, 
                        new RangeOffsetHandler(this, progressFlag, 
                                monitor, totalFetched, currentFetched), branch, fetchBase);
                lastError = null;
                break;
            } catch (TransientException e) {
                lastError = e;
                if (progressFlag[0]) {
                    attempts.reset();
                } else {
                    attempts.consume();
                }
                if (attempts.hasRemaining()) {
                    AppLogger.get().warn(
                            "Temporary network problems, retrying", e);
                }
                // The failed pass's count is added to the running total, and the per-pass counter
                // restarts at zero.
                totalFetched[0] += currentFetched[0];
                currentFetched[0] = 0L;
                // The next pass goes on from the last step marked fetched, so a step that fails
                // again makes no progress and costs an attempt.
                startRevision = Math.max(startRevision, branch.getLastRevision());
            } catch (AppException e) {
                // handleFetchError throws on every path, so any other application error ends the
                // loop without a retry.
                handleFetchError(endRevision, branch, e, e);
            }
        }
        // Still set only when the last pass failed transiently and the policy ran out of attempts.
        if (lastError != null) {
            throw lastError;
        }
    }
    
    /**
     * Determines whether the failure is caused by a corrupted Subversion 
     * repository and throws the matching error.
     * 
     * @param endRevision final revision of fetch
     * @param branch branch being fetched
     * @param error catched exception
     * @param original original exception as it was thrown
     */
    private void handleFetchError(long endRevision, BranchRef branch, 
            Throwable error, AppException original) throws AppException {
        // Walks the cause chain, starting from the caught exception. A JoinCheckException with
        // code MAYBE_ISSUE4129 triggers RevisionTracer.findCopyRevision. A valid revision from
        // that search replaces the error with an ISSUE4129 JoinCheckException that holds recovery
        // steps. Otherwise the walk goes on, and at the end of the chain the original is rethrown.
        if (error instanceof JoinCheckException) {
            if (((JoinCheckException) error).getCode() == ErrorCode.MAYBE_ISSUE4129) {
                long corruptRevision;
                try {
                    corruptRevision = RevisionTracer.findCopyRevision(
                            branch, endRevision);
                } catch (AppException e) {
                    // A failure of the check itself is reported with the original exception as its
                    // cause, not with the check's own exception.
                    throw new AppException(
                            "An error occurred while "
                            + "checking, if Subversion repository is corrupted: " 
                            + e.getMessage(), original);
                }
                // SVNRevision.isValidRevisionNumber accepts only non-negative numbers, so -1 means
                // no corrupt revision was found at this level.
                if (SVNRevision.isValidRevisionNumber(corruptRevision)) {
                    throw new JoinCheckException(ErrorCode.ISSUE4129, 
                            "The Subversion repository is corrupted at revision r"
                            + corruptRevision + " because of Subversion issue "
                            + "http://subversion.apache.org/docs/issue4129 .\n"
                            + "To prevent this error in the future" +
                            "update your Subversion server version to 1.7.5" +
                            " or to 1.6.18.\n" +
                            "To recover your repository perform svnadmin dump/load procedure:\n" 
                            + "$ svnadmin dump path/to/svn/repository > repo.dump\n" 
                            + "$ svnadmin create path/for/recovered/svn/repository\n"
                            + "$ svnadmin load path/for/recovered/svn/repository < repo.dump\n" 
                            + "After that please re-clone the repository.",
                            original);
                }
            }
        }
        Throwable cause = error.getCause();
        if (cause != null) {
            handleFetchError(endRevision, branch, cause, original);
        } else {
            throw original;
        }
    }
    
    /**
     * Fetches the 'base..revision' range of the branch.
     * 
     * @param endRevision rev to fetch up to the given revision
     * @param monitor progress monitor
     * @param branch branch to fetch
     * @param fetchBase whether to fetch base revisions
     */
    private void fetchLogEntries(long startRevision, 
            long endRevision, Monitor monitor, BranchRef branch, boolean fetchBase) throws AppException {
        // Both bounds must be non-negative. fetchUpTo turns an unfetched branch's -1 into 0, which
        // keeps this true.
        AppLogger.check(endRevision >= 0);
        AppLogger.check(startRevision >= 0);
        // A last revision of 0 or -1 counts as never fetched. This feeds the initial-fetch flag
        // and decides whether a checkout follows.
        boolean firstFetch = branch.getLastRevision() < 1L;
        SvnSettings settings = fetchState.getSettings();
        // prepareRange is skipped when the UUID check is off, but checkSvnUuid is called either
        // way.
        if (!settings.isSkipUuidCheck()) {
        	branch.prepareRange();
        }
        RepoHelper.checkSvnUuid(branch);
        BranchInfo branchInfo = branch.getInfo();
        RefFilter layout = branchInfo.getFilter();
        // The shared default entry options. The finally block resets them after every pass, failed
        // passes included.
        FilterSet.EntryOptions entryOptions = FilterSet.EntryOptions.DEFAULT;
        ListEditorChain editorChain = new ListEditorChain(branchInfo.getFilter(), monitor, revisionLog);
        try {
            String branchKey = branch.nameAt(
                    branch.getIndex());
            NodeEditor commitEditor;
            CompositeEditor composite;
            EditorHandler editorHandler;
            // In glue mode the CompositeEditor is both the event handler and the last chain
            // member, and commitEditor stays null. Otherwise a BasicEditor handles events and a
            // CommitEditor wraps it. Later code picks between the two by the glue setting, so
            // exactly one of composite and commitEditor is non-null.
            if (settings.isGlueFeature()) {
                commitEditor = null;
                composite = new CompositeEditor(
                        repo, 
                        branch, 
                        settings.isMibeLioCompatibleParentSearching(),
                        fetchProperties, 
                        fetchContents,
                        fetchDeletions, 
                        fetchFullHistory,
                        followCopies,
                        entryOptions,
                        branchKey,
                        revisionLog);
                editorHandler = composite;
            } else {
                editorHandler = new BasicEditor(
                        repo,
                        branch, 
                        fetchProperties, 
                        fetchContents, 
                        fetchDeletions, 
                        fetchFullHistory,
                        entryOptions);
                composite = null;
                commitEditor = new CommitEditor(editorHandler, 
                        repo,
                        branch, 
                        settings.isMibeLioCompatibleParentSearching(), 
                        branchKey,
                        followCopies,
                        revisionLog);
            }
            editorHandler.setNotifier(filter);
            // The substitute revision and merge parents reach only the CommitEditor.
            if (!settings.isGlueFeature()) {
                commitEditor.setLastRevision(
                        settings.getSubstituteRevision());
                commitEditor.setPreloadedCommits(
                        settings.getSubstituteMergeParents());
            }
            // The path tracker records which kinds of change this fetch follows. NODES, ROOT and
            // COPIES are added unconditionally, and DELETIONS when either deletions or full
            // history are fetched. needsFullFetch later matches copy sources against it.
            if (fetchProperties) {
                editorChain.getPathTracker().add(PathSpec.PROPERTIES);
            }
            if (fetchContents) {
                editorChain.getPathTracker().add(PathSpec.CONTENTS);
            }
            if (fetchDeletions || fetchFullHistory) {
                editorChain.getPathTracker().add(PathSpec.DELETIONS);
            }
            editorChain.getPathTracker().add(PathSpec.NODES);
            editorChain.getPathTracker().add(PathSpec.ROOT);
            editorChain.getPathTracker().add(PathSpec.COPIES);
            if (fetchFullHistory) {
                editorChain.getPathTracker().add(PathSpec.HISTORY);
            }
            // The RootEditor gets the history revision stored for this location. The recorder, and
            // then the commit or composite editor, are appended after it. The walker goes in
            // through addEditorFirst.
            editorChain.addEditor(new RootEditor(repo.getSvnMeta()
                    .getHistoryRevision(location)));
            ChangeRecorder recorder = new ChangeRecorder(
                    editorHandler, repo, branch, 
                    fetchProperties, fetchContents, fetchDeletions,
                    fetchFullHistory);
            EntryWalker walker = new EntryWalker(
                    editorHandler, repo, branch,
                    entryOptions, monitor, 
                    revisionLog, fetchProperties, fetchContents, 
                    fetchDeletions, fetchFullHistory);
            editorChain.addEditor(recorder);
            editorChain.addEditorFirst(walker);
            if (settings.isGlueFeature()) {
                editorChain.addEditor(composite);    
            } else {
                editorChain.addEditor(commitEditor);
            }
            // For svn-backed locations the root is marked not opened. Otherwise it is marked
            // opened when a target with an empty path already has a Git object for its ref. If no
            // target does, it stays at the chain's own setting.
            if (isSvnBacked()) {
                editorChain.setRootOpened(false);
            } else {
                for (Ancestor target 
                        : layout.getTargets()) {
                    if ("".equals(target.getPath()) 
                            && null != 
                            repo.getObjectId(
                                    target.resolve("").getRef())) {
                        editorChain.setRootOpened(true);
                    }
                }                
            }
            long lastRevision = startRevision;
            SVNRepository svnRepo = branch.getRepository();
            // Probes the first revision to fetch, to see whether the branch exists there. Example:
            // start 10 and end 20 probe r11; start 20 and end 20 (possible for svn-backed fetches)
            // probe r20.
            long min = Math.min(startRevision + 1, endRevision);
            SVNDirEntry entry = svnRepo.info("", min);
            if (entry != null && entry.getKind() == SVNNodeKind.FILE) {
                throw new AppException("Cannot fetch " 
                        + branch.getLocation() + " : it points to a file");
            }
            boolean exists = entry != null;
            // A branch missing at the first revision may appear later, so the end revision is
            // probed too. If it is missing at both, there is nothing to fetch. This return still
            // runs the finally block but skips the checkout and the final markFetched.
            if (!exists) {
                SVNDirEntry endEntry = svnRepo.info("", endRevision);
                if (endEntry == null) {
                    // Nothing to fetch at the end revision either.
                    return;
                } else if (endEntry.getKind() == SVNNodeKind.FILE) {
                    throw new AppException("Cannot fetch " 
                            + branch.getLocation() + " : it points to a file");
                }
            }
            // Initial means never fetched, started above the fetched revision because of a minimal
            // revision, or svn-backed.
            boolean initialFetch = firstFetch || fetchBase || isSvnBacked();
            // With this option an initial fetch opens the log at the revision SVNDirEntry reports
            // for the branch directory, which is its last changed revision, instead of at min.
            boolean delayedFetchBase = entry != null && 
                    settings.isUseLastModifiedRevision() && initialFetch;
            LogStream logStream = branch.openLog(
                    delayedFetchBase ? entry.getRevision() : min, 
                            endRevision, baseRevision, 
                            resolveHead(branch), 
                            fetchState.getOptions(),
                            initialFetch);
            history = logStream;
            // True for the first step of an initial fetch, or when the branch was missing at min.
            // Both this and initialFetch are cleared after the first step.
            boolean first = !exists || initialFetch;
            LogIterator iterator = logStream.getIterator();
            RevisionRange range = null;
            // Each pass handles one step, either a glued batch or a single entry. A null request
            // means no further log entry touches the layout.
            while (true) {
                monitor.checkCancelled();
                CopyRequest request;
                if (settings.isGlueFeature()) {
                    request = collectGluedEntries(
                            iterator, composite, layout, initialFetch, 
                            range, editorChain.getPathTracker());
                } else {
                    request = collectSingleEntry(
                            iterator, commitEditor, layout, initialFetch, 
                            range, editorChain.getPathTracker());
                }
                if (request == null) {
                    break;
                }
                long size = request.size;
                long sentAt = request.sentAt;
                // During an initial fetch of a location that is not svn-backed, baseRevision is
                // raised to request.size + 1 when it is lower. Example: base 5 and size 9 give 10,
                // which is stored. Size -1 with base -1 gives 0, which is not stored.
                if (baseRevision < size + 1L && initialFetch 
                        && !isSvnBacked()) { 
                    baseRevision = size + 1L;
                    if (baseRevision > 0L) {
                        storeBaseRevision(branch);
                    }
                }
                range = request.state;
                // The step's lower bound. The first step uses request.sentAt; later steps use
                // request.size, or the previous step's sentAt when size is -1.
                long fromRev = first ? sentAt :
                    (size != -1 ? size : lastRevision); 
                // When revisions with unresolvable copy sources overlap (fromRev, endRevision], no
                // copy-from information is sent for this step.
                if (range != null && new RevisionRange(
                        fromRev, PathMode.EXCLUDING, 
                        endRevision, PathMode.INCLUDING, 
                        Long.MAX_VALUE).overlaps(range)) {
                    request.sendCopyFrom = false;
                }
                // Copy sources also require the setting, and they are never sent on the first step
                // or during an initial fetch.
                request.sendCopyFrom = request.sendCopyFrom
                    && settings.isSendCopyFroms()
                    && !first && !initialFetch;
                if (progressListener != null) {
                    // A -1 from metadata is reported as 0.
                    long baseMark = repo.getSvnMeta().getBaseRevision(location);
                    if (baseMark == -1) {
                        baseMark = 0L;
                    }
                    progressListener.reportRange(baseMark, fromRev, endRevision);
                }
                applyGlued(request, branch, layout, editorChain, 
                        fromRev, first, branchKey, monitor);
                // Batch entries are cleared after each step, so the next batch starts empty.
                // clearComposite checks the glue flag because composite is null when glue is off.
                clearComposite(composite);
                initialFetch = false;
                first = false;
                lastRevision = sentAt;
                // Progress is recorded after every step, not only at the end of the range.
                markFetched(branch, sentAt);
                // Shrink the range of revisions with unresolvable copy sources.
                if (range != null) {
                    // Example: a range r120–r150 followed by a step ending at r130 becomes
                    // r131–r150. A step ending at r150 or later clears it.
                    if (range.upper() <= sentAt) {
                        range = null;
                    } else { 
                        range = new RevisionRange(
                                Math.max(
                                        range.lower(), 
                                        sentAt + 1),
                                PathMode.INCLUDING, range.upper(), 
                                PathMode.INCLUDING, Long.MAX_VALUE);
                    }
                }
                // Progress is counted from startRevision and clamped at 0. Example: start 100, end
                // 200 and a step at 150 report 50 of 100.
                monitor.reportProgress(
                        Math.max(0, sentAt - startRevision), 
                        Math.max(0, endRevision - startRevision));
                // endRevision is lowered to this step's sentAt, so the checkout and the final
                // markFetched below use the last revision processed.
                if (revisionLog.getCurrentRevision() > maxRevision) {
                    endRevision = sentAt;
                    break;
                }
            }
        } catch (SVNException e) {
            throw AppException.wrap(e);
        } finally {
            // Runs on success, on failure and on the early return. It resets the entry options and
            // finishes the chain's edit.
            if (entryOptions != null) {
                entryOptions.reset();
            }
            if (editorChain != null) {
                editorChain.finishEdit();
            }
        }
        Ancestor target;
        // An explicit branch binding takes precedence over the layout's default target.
        if (settings.getBranchBindingToCheckout() == null) {
            target = layout.getDefault();
        } else {
            target = settings.getBranchBindingToCheckout();
        }
        RefName localBranch = settings.getLocalBranchToCheckout();
        // A checkout happens only after a branch's first fetch, in a non-bare repository, and when
        // a local branch name was given.
        if (firstFetch && target != null && localBranch != null 
            && !repo.isBare()) {
            checkoutBranch(repo, location, 
                    endRevision,
                    localBranch, target, 
                    settings.isCreateEmptyDirectories(),
                    handler);
        }
        // Marked with the end revision after the loop, which may have been lowered. This happens
        // even when no step ran because no entry touched the layout.
        markFetched(branch, endRevision);
    }
    
    /**
     * svn-backed locations record the top revision and other locations the fetched revision. It is
     * called after each step and once at the end of a range.
     */
    protected void markFetched(BranchRef branch, long revision) {
        if (isSvnBacked()) {
            branch.setTopRevision(revision);
        } else {
            branch.setFetchedRevision(revision);
        }
    }
    
    /**
     * True when the repository's mapping matches this operation's location. It changes how the
     * minimal revision, base revision, root opening and fetched marks are handled.
     */
    private boolean isSvnBacked() {
        return repo.matchesMapping(location);
    }

    /**
     * composite is null when glue is off, so the glue flag guards the call.
     */
    private void clearComposite(CompositeEditor composite) {
        if (fetchState.getSettings().isGlueFeature()) {
            composite.clearEntries();
        } 
    }
    
    /**
     * The arguments are passed on shifted: request.sentAt becomes the from revision, revision (the
     * step's fromRev) becomes the to revision, and first becomes the in-memory flag. The
     * branch-by-branch route is tried only for the first step under the conditions shown. When
     * fetchBranchesGlued finds no branch paths, updateLayout runs instead.
     */
    private void applyGlued(CopyRequest request, BranchRef branch, RefFilter layout, 
            DeltaEditor editor, long revision, boolean first, String branchKey, 
            Monitor monitor) throws AppException, SVNException {
        try {
            SvnSettings settings = fetchState.getSettings();
            if (settings.isOptimizeMinimalRevisionFetch() 
                    && baseRevision > 1L && first && !isSvnBacked() && hasSingleNonRoot(layout)) {
                if (fetchBranchesGlued(
                        branch, layout, editor, request.sendCopyFrom, request.ref,
                        request.sentAt, revision, first, branchKey, monitor)) {
                    return;
                }
            }
            updateLayout(branch, layout, editor, request.sendCopyFrom,
                    request.ref, request.sentAt, 
                    revision, first, branchKey, monitor);
        } catch (AppException e) {
            // On either type of failure the request is dumped and the same exception is rethrown.
            request.dump(); throw e;
        } catch (SVNException e) {
            request.dump(); throw e;
        }
    }
    
    /**
     * Gathers consecutive log entries into one batch on the composite editor. It reads until an
     * entry is rejected or the iterator runs out, then returns a request built from the batch
     * index and list.
     */
    private CopyRequest collectGluedEntries(LogIterator iterator, 
            CompositeEditor editor, RefFilter layout, boolean first, 
            RevisionRange range, PathSpec tracker) {
        // unmodified stays true while no entry touches the layout, and in that case the method
        // returns null. good turns false once any taken entry needs a full fetch.
        boolean unmodified = true;
        boolean good = true;
        PathIndex index = new PathIndex();
        List list = new ArrayList();
        while (iterator.hasNext()) {
            ChangeInfo entry = (ChangeInfo) iterator.next();
            AppLogger.get().debug("Processing log entry for r" 
                        + entry.getRevision());
            // Revisions whose copy sources cannot be resolved widen the range so that it covers
            // them. Example: a first such entry at r125 gives r125–r125; r120–r130 plus an entry
            // at r140 gives r120–r140.
            if (entry.isUnresolvedCopy()) {  
                AppLogger.get().debug("The log entry has unresolvable copy source");
                if (range == null) {
                    range = new RevisionRange(
                            entry.getRevision(), PathMode.INCLUDING, 
                            entry.getRevision(), PathMode.INCLUDING, 
                            Long.MAX_VALUE);    
                } else {
                    if (!range.contains(entry.getRevision())) {
                        range = new RevisionRange(
                                Math.min(range.lower(), entry.getRevision()),
                                PathMode.INCLUDING, 
                                Math.max(range.upper(), entry.getRevision()), 
                                PathMode.INCLUDING, Long.MAX_VALUE); 
                    }
                }
            }
            // Entries outside the layout are skipped unless this is a first fetch, but their
            // copies are still reported.
            boolean touchesLayout = RevisionTracer.touchesLayout(entry, layout);
            boolean fresh = touchesLayout || first;
            if (fresh) {
                AppLogger.get().debug("The log entry has changes within layout \"" 
                        + layout + "\"");
                unmodified = false;
            } else {
                AppLogger.get().debug("The log entry doesn't for have changes within layout \"" 
                        + layout + "\"");
                RevisionTracer.reportCopies(layout, entry, traceSink);
                continue;
            }
            boolean batched = true;
            // In first-fetch mode only an empty batch accepts an entry, so such a batch holds one
            // entry.
            if (first) {
                AppLogger.get().debug("\"First\" fetch");
                batched = editor.getRevisions().length == 0;
            } else {
                AppLogger.get().debug("\"Normal\" fetch");
            }    
            // Three checks run in order and stop at the first failure: distinguishable against the
            // batch index, not copied from a revision inside the batch, and accepted by
            // index.accept.
            if (batched) {
                AppLogger.get().debug("Checking that the log entry doesn't change any branch");
                batched = isChangeDistinguishable(
                        index, entry, layout);   
            }
            if (batched) {
                AppLogger.get().debug("Checking that the log entry is not copied from another glued revision");
                batched = !isCopiedFromGlued(list, entry);    
            }
            if (batched) {
                AppLogger.get().debug("Checking that the log entry change is distinguishable");
                batched = index.accept(entry);
            }
            // A rejected entry is put back into the iterator and ends this batch, so it starts the
            // next one.
            if (!batched) {
                AppLogger.get().debug("The log entry is not good, postpone it");
                iterator.putBack(entry);
                break;
            } else {
                AppLogger.get().debug("The log entry is good, take it");
                editor.addEntry(entry);
                list.add(entry);
                good = good && !needsFullFetch(
                        entry, layout, tracker);
                // These editor settings are applied again for each taken entry, with the same
                // values each time.
                editor.setStrict(first);
                editor.setContentCallback(contentCallback);
                editor.setListener(conversionListener);
                editor.setChangeFilter(editorFilter);
                editor.setRecordObserver(recordObserver);
            }
            RevisionTracer.reportCopies(layout, entry, traceSink);
        }
        if (unmodified) {
            return null;
        }
        // Example log line: revisions 41, 42 and 43 produce "Glued 3 revisions: 41, 42, 43".
        long[] revisions = editor.getRevisions();
        StringBuilder builder = new StringBuilder(
                "Glued " + revisions.length + " revisions: ");
        for (int i = 0; i < revisions.length; i++) {
            builder.append(revisions[i]);
            if (i != revisions.length - 1) {
                builder.append(',').append(' ');
            }
        }
        AppLogger.get().log(builder.toString());
        editor.setDeltaHandler(sink);
        // fetchedRev is the revision just before the batch, so a batch starting at 41 gives 40. It
        // stays -1 when the batch starts at r0, or when any entry's index contains the empty path.
        boolean hasUnresolved = anyUnresolvedCopy(list);
        long fetchedRev = -1L;
        if (!hasUnresolved) {
            long firstRevision = revisions[0];
            if (firstRevision > 0) {
                fetchedRev = firstRevision - 1;
            }
        }
        return new CopyRequest(this, 
                good, index.getRevision(), index, list, fetchedRev, range);
    }
    
    /**
     * Returns true when any path in the entry has a copy source at or after the revision of the
     * batch's first entry. Example: with a batch starting at r41, a copy from r41 or r42 returns
     * true and a copy from r40 does not. An empty batch returns false.
     */
    private boolean isCopiedFromGlued(List glued, ChangeInfo entry) {
        if (glued.size() == 0) {
            return false;
        }
        long firstRevision = ((ChangeInfo) 
                                glued.get(0)).getRevision();
        PathIndex index = entry.getPaths();
        for (String path : index.getPaths()) {
            EditNode node = index.getNode(path);
            if (node.hasCopyFrom()) {
                String copyPath = node.getCopyPath();
                long copyRevision = node.getCopyRevision();
                if (copyPath != null && copyRevision != -1
                        && copyRevision >= firstRevision) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Returns the first entry that touches the layout, or on a first fetch simply the next entry,
     * after configuring the editor with it. Other entries are reported and skipped. null means the
     * log is exhausted.
     */
    private CopyRequest collectSingleEntry(LogIterator iterator, 
            NodeEditor editor, RefFilter layout, boolean first,
            RevisionRange range, PathSpec tracker) {
        while (iterator.hasNext()) {
            ChangeInfo entry = 
                (ChangeInfo) iterator.next();
            AppLogger.get().debug("Processing log entry for r" + entry.getRevision());
            boolean unmodified;
            boolean touchesLayout = RevisionTracer.touchesLayout(entry, layout);
            boolean fresh = touchesLayout || first;
            if (fresh) {
                unmodified = false;    
            } else {
                unmodified = true;
                AppLogger.get().debug("The log entry doesn't for have changes within layout \"" 
                        + layout + "\""); 
            }
            if (!unmodified) {
                editor.setEntry(entry);
                editor.setFirst(first);
                editor.setListener(conversionListener);
                editor.setChangeFilter(editorFilter);
                editor.setDeltaHandler(sink);
                editor.setContentCallback(contentCallback);
                editor.setRecordObserver(recordObserver);
            }
            RevisionTracer.reportCopies(layout, entry, traceSink);
            if (unmodified) {
                continue;
            }
            // fetchedRev is the revision before the entry, so r41 gives 40. It is -1 for r0, or
            // when the entry's index contains the empty path. The good flag is the negation of
            // needsFullFetch.
            boolean hasUnresolved = hasUnresolvedCopy(entry);
            long fetchedRev = -1L;
            if (!hasUnresolved) {    
                long entryRevision = entry.getRevision();
                if (entryRevision > 0) {
                    fetchedRev = entryRevision - 1;
                }
            }
            return new CopyRequest(this, !needsFullFetch(
                    entry, layout, tracker), entry.getRevision(), 
                        entry.getPaths(), Collections.singletonList(entry), fetchedRev, range);
        }
        return null;
    }
    
    /**
     * Returns false only when the layout has exactly one target and that target is not the root.
     * Any other number of targets returns true.
     */
    private boolean hasSingleNonRoot(RefFilter layout) {
        Collection targets = layout.getTargets();
        if (targets.size() == 1) {
            Ancestor target = 
                    (Ancestor) targets.iterator().next();
            if (!target.isRoot()) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * An unresolved copy makes the answer true. So does any copied path in the entry that fails
     * one of the checks below, and the first failing check returns.
     */
    private boolean needsFullFetch(ChangeInfo entry, 
            RefFilter layout, PathSpec tracker) {
        if (entry.isUnresolvedCopy()) {
            return true;
        }
        PathIndex index = entry.getPaths();
        for (String path : index.getPaths()) {
            EditNode node = index.getNode(path);
            String copyPath = node.getCopyPath();
            if (copyPath != null) {
                Ancestor copyTarget = 
                        layout.findTarget(copyPath);
                // The copy source lies outside every layout target.
                if (copyTarget == null) {
                    return true;
                }
                // The source is inside the layout but the destination is not.
                if (layout.find(copyPath) != null 
                        && layout.find(path) == null) {
                    return true;
                }
                // The destination has no layout target.
                if (layout.findTarget(path) == null) {
                    return true;
                }
                // The source, taken relative to its target, forces a full fetch if the tracker
                // matches it with the flag true. So does any part of it that PathUtil.split
                // yields, matched with the flag false.
                String relative = copyTarget.relativize(copyPath);
                if (tracker.matches(
                        copyTarget, relative, true)) {
                    return true;
                }
                for (String parent
                        : PathUtil.split(relative, 1, false)) {
                    if (tracker.matches(
                            copyTarget, parent, false)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
    
    /**
     * Updates view for the specified path.
     * 
     * @param inMemory fetches to Git index in-memory
     */
    private void updateLayout(
            final BranchRef branch,
            final RefFilter layout, 
            final DeltaEditor editor, 
            final boolean sendCopyFrom, 
            final PathIndex revision, 
            final long from, 
            final long to, 
            final boolean inMemory,
            final String branchKey,
            final Monitor monitor) throws AppException, SVNException {
        // The root entry uses from when inMemory is set and to otherwise. When inMemory is false,
        // collectUpdatePaths adds per-path entries to it and fills the copy and delete sets.
        UpdateTargets targets = new UpdateTargets();
        targets.add(
                "", inMemory ? from : to, 
                inMemory, SVNDepth.INFINITY);
        Set copyTargets = new HashSet();
        Set deletedTargets = new HashSet();
        if (!inMemory) {
            targets = collectUpdatePaths(branch, layout, targets,
                    copyTargets, deletedTargets, from, to, revision);
        }
        // A non-empty branchKey wraps the editor in a PrefixedEditor built with that key. The same
        // editor serves the update and every switch that follows.
        final DeltaEditor prefixed = branchKey.length() == 0 ? editor : new PrefixedEditor(editor, branchKey);
        updateWorkingCopy(branch, prefixed, sendCopyFrom, deletedTargets, from, targets, monitor);
        // Each copy target that the update excluded is then switched from its copy source at the
        // copy revision. The switches reuse the targets object, which switchBranch clears.
        for (Iterator targetsIter = copyTargets.iterator(); targetsIter
                .hasNext();) {
            EditNode target = (EditNode) targetsIter.next();
            switchBranch(
                    branch, prefixed, targets, from, target.getPath(), 
                    target.getCopyPath(), target.getCopyRevision(), monitor);
        }
    }

    /**
     * Collects paths that are affected by this update.
     * 
     * @param branch
     *            branch to fetch
     * @param layout
     *            layout
     * @param targets
     *            target paths
     * @param copyTargets
     *            nodes added as copies of other branches
     * @param deletedTargets
     *            deleted target paths
     * @param from
     *            starting revision
     * @param to
     *            updated revision
     * @param index
     *            path index
     * @return update targets
     */
    private UpdateTargets collectUpdatePaths(final BranchRef branch,
            final RefFilter layout, UpdateTargets targets,
            final Set copyTargets, final Set deletedTargets,
            final long from, final long to, final PathIndex index) {
        // Walks every changed path. A path owned by a layout target is handled through that
        // target; any other path is handled only through its ancestors and copies.
        Iterator paths = index.getPaths().iterator();
        pathsIter: while (paths.hasNext()) {
            String path = (String) paths.next();
            Ancestor target = layout.findTarget(path);
            if (target == null) {
                // A path without an owning target is checked against each target whose path
                // prefixes it. Its ancestors are added at from, and if one of them is a copied add
                // or modify the path is left to that ancestor. A copied add or modify is added
                // (except the empty path), and a copied replacement is added at to. Paths with no
                // copy source add only ancestors.
                targetsIter: for (Ancestor e : layout.getTargets()) {
                    if (!PathUtil.isPrefixOf(e.getPath(), path, true)) {
                        continue targetsIter;
                    }
                    if (addPathAncestors(targets, from, index, path)) {
                        continue targetsIter;
                    }
                    EditNode node = index.getNode(path);
                    if (!node.hasCopyFrom()) {
                        continue targetsIter;
                    }
                    
                    if (node.isAdded() || node.isModified()) {
                        if (path.length() > 0) {
                            targets.add(path);
                        }
                    } else if (node.isReplaced()) {
                        targets.add(path, to);
                    }
                }
            } else {
                String targetPath = target.getPath();
                // A root target ends the scan of all remaining paths. Only the root entry added by
                // updateLayout and any entries added earlier remain.
                if (targetPath.length() == 0) {
                    break pathsIter;
                }
                EditNode node = index.getNode(targetPath);
                if (addPathAncestors(targets, from, index, targetPath)) {
                    continue pathsIter;
                }
                // Deleted target nodes go into deletedTargets. Added nodes copied from a path
                // inside the layout are excluded at from with depth EXCLUDE and queued for a
                // switch. Other added nodes are added without a revision. Every remaining case,
                // including a missing node, is added at to.
                if (node != null && node.isDeleted()) {
                    deletedTargets.add(node);
                } else if (node != null && node.isAdded()) {
                    boolean updateTracksCopyfrom = node.hasActiveCopy();
                    if (updateTracksCopyfrom) {
                        updateTracksCopyfrom = layout.find(node
                                .getCopyPath()) != null;
                    }
                    if (updateTracksCopyfrom) {
                        targets.add(targetPath, from, false,
                                SVNDepth.EXCLUDE);
                        copyTargets.add(node);
                    } else {
                        targets.add(targetPath);
                    }
                } else {
                    targets.add(targetPath, to);
                }
            }
        }
        return targets;
    }
    
    /**
     * Returns false when the layout expands to no branch directories at from, and the caller then
     * uses updateLayout. Otherwise the first path is fetched in full, and each later branch is
     * switched from an already fetched branch chosen by pickBranchFallback. The final check
     * requires every listed path to have been visited.
     */
    private boolean fetchBranchesGlued(
            final BranchRef branch,
            final RefFilter layout,
            final DeltaEditor editor,
            final boolean sendCopyFrom,
            final PathIndex revision,
            final long from,
            final long to,
            final boolean inMemory,
            final String branchKey,
            final Monitor monitor) throws AppException, SVNException {
        List paths = listBranchPaths(branch, layout, from);
        if (paths != null && paths.size() != 0) {
            String headPath = (String) paths.get(0);
            final DeltaEditor prefixed = branchKey.length() == 0 ? editor : new PrefixedEditor(editor, branchKey);
            fetchSingleBranch(
                    branch, prefixed, sendCopyFrom, from, monitor, headPath);
            HashMap branchParents = new HashMap();
            HashMap branchRevisions = new HashMap();
            // findBranchCopies may remove unreadable branches from paths, so the loop bound and
            // the final check use the shortened list.
            findBranchCopies(
                    branch, paths, from, branchParents, branchRevisions);
            Set visited = new HashSet();
            visited.add(headPath);
            UpdateTargets targets = new UpdateTargets();
            for (int i = 1; i < paths.size(); i++) {
                NamePair branchEntry =
                        pickBranchFallback(headPath, paths, visited,
                                branchParents, branchRevisions);
                if (branchEntry == null) {
                    break;
                }
                switchBranch(
                        branch, prefixed, targets, from, 
                        branchEntry.first, branchEntry.second, from, monitor);
                visited.add(branchEntry.first);
            }
            AppLogger.check(visited.size(), paths.size());
            return true;
        }
        return false;
    }
    
    /**
     * A candidate must be unvisited and must have a recorded parent and copy revision. It is
     * compared with each visited branch that has a recorded revision, or only with those sharing
     * its parent. With preferVisited the smallest copy-revision distance wins: a candidate copied
     * at r500, against visited branches copied at r480 and r530, takes the r480 one. Without it,
     * the last comparison wins, and a candidate whose parent is visited returns at once with that
     * parent.
     */
    private NamePair pickNextBranch(
            List branches, 
            Set visited, 
            Map branchParents,
            Map branchRevisions,
            boolean sameParent,
            boolean preferVisited) {
        String nextBranch = null;
        String revisionSource = null;
        long revisionDistance = Long.MAX_VALUE;
        branchesIter: for (Iterator branchesIter = branches.iterator(); branchesIter
                .hasNext();) {
            String branch = (String) branchesIter.next();
            if (visited.contains(branch)) continue branchesIter;
            String parent = (String) branchParents.get(branch);
            Long revision = (Long) branchRevisions.get(branch);
            if (parent == null || revision ==  null) {
                continue branchesIter;
            }
            for (Iterator visitedIter = branchRevisions.entrySet().iterator(); visitedIter
                    .hasNext();) {
                Map.Entry visitedBranch = (Map.Entry) visitedIter.next();
                String visitedName = (String) visitedBranch.getKey();
                Long visitedRevision = (Long) visitedBranch.getValue();
                if (sameParent) {
                    String visitedParent = (String) branchParents.get(visitedName);
                    if (visitedParent == null 
                            || !visitedParent.equals(parent)) {
                        continue;
                    } 
                }
                if (!visited.contains(visitedName)) {
                    continue;
                }
                long distance = visitedRevision == null
                        ? Long.MAX_VALUE
                        : Math.abs(revision.intValue()
                                - visitedRevision.intValue());
                if (!preferVisited || distance < revisionDistance) {
                    nextBranch = branch;
                    revisionSource = visitedName;
                    revisionDistance = distance;
                }
            }
            if (!preferVisited && visited.contains(parent)) {
                return new NamePair(branch, parent);
            }
        }
        if (nextBranch != null) {
            return new NamePair(nextBranch, revisionSource);
        }
        return null;
    }
    
    /**
     * Loosens the choice in four stages: same parent and nearest copy, same parent and any copy,
     * any parent and nearest copy, and finally the first unvisited branch with headPath as its
     * source. It returns null only when every branch has been visited.
     */
    private NamePair pickBranchFallback(
            String headPath, 
            List branches, 
            Set visited, 
            Map branchParents, 
            Map branchRevisions) {
        NamePair selectedEntry = 
                pickNextBranch(branches, visited, branchParents, branchRevisions, true, true);
        if (selectedEntry != null) return selectedEntry;
        
        selectedEntry =
                pickNextBranch(branches, visited, branchParents, branchRevisions, true, false);
        if (selectedEntry != null) return selectedEntry;
        
        selectedEntry =
                pickNextBranch(branches, visited, branchParents, branchRevisions, false, true);
        if (selectedEntry != null) return selectedEntry;
        
        branchesIter: for (Iterator branchesIter = branches.iterator(); branchesIter
                .hasNext();) {
            String branch = (String) branchesIter.next();
            if (visited.contains(branch)) continue;
            return new NamePair(branch, headPath);
        }
        return null;
    }

    /**
     * Reads one log entry per path, from r1 up to from, with strict node history. With the start
     * before the end the log runs oldest first, so limit 1 yields the branch's earliest revision
     * in that range.
     */
    private void findBranchCopies(
            final BranchRef branch, List paths, long from,
            Map branchParent, Map branchRevision) throws SVNException {
        String base = branch.getPrefix();
        Set notExistingBranches = new HashSet();
        SVNRepository svnRepo = branch.getRepository();
        for (Iterator it = paths.iterator(); it.hasNext();) {
            String path = (String) it.next();
            List entries = new ArrayList();
            try {
                svnRepo.log(
                        new String[]{path}, 1, from, 
                        true, true, 1, new LogEntryCollector(this, entries));
            } catch (SVNAuthenticationException e) {
                // An authentication failure marks the branch as unreadable. It is dropped from the
                // lists after the loop.
                AppLogger.get().info("Branch \"" + path
                    + "\" is not available, skip it"); 
                notExistingBranches.add(path);
            }
            if (entries.size() == 0) {
                continue;
            }
            SVNLogEntry entry = (SVNLogEntry) entries.get(0);
            Map changed = entry.getChangedPaths();
            String fullPath = "/" + PathUtil.join(base, path);
            SVNLogEntryPath logEntryPath =
                    (SVNLogEntryPath) changed.get(fullPath);
            // When that revision copied the branch's full path from a location under base, two
            // values are stored: the source made relative to base becomes the parent, and the copy
            // revision is kept.
            if (logEntryPath != null) {
                String copyPath = logEntryPath.getCopyPath();
                if (copyPath != null) {
                    String copyPathRelative = 
                        copyPath.substring("/".length());
                    if (PathUtil.isUnder(copyPathRelative, base, true)) {
                        String relative = 
                                PathUtil.relativeFrom(base, copyPathRelative);
                        branchRevision.put(path, 
                                logEntryPath.getCopyRevision());
                        branchParent.put(path, relative);
                    }
                }
            }
        }
        // Unreadable branches are removed from paths, which is the caller's list, and from both
        // maps. Parents that pointed at them are redirected: to the layout default's path when
        // that path is not among the remaining paths, and otherwise to the first remaining path.
        if (notExistingBranches.size() > 0) {
            for (Iterator it = notExistingBranches.iterator(); it.hasNext();) {
                String notExisting = (String) it.next();
                paths.remove(notExisting);
                branchParent.remove(notExisting);
                branchRevision.remove(notExisting);
            }
            Ancestor def = branch.getInfo().getFilter().getDefault();
            String defTarget = def == null ? null : def.getPath();
            if (defTarget != null && paths.contains(defTarget)) {
                defTarget = null;
            }
            if (defTarget == null) {
                defTarget = (String) paths.get(0);
            }
            for (Iterator it = branchParent.entrySet().iterator(); it.hasNext();) {
                Map.Entry parentEntry = (Map.Entry) it.next();
                String parent = (String) parentEntry.getValue();
                if (notExistingBranches.contains(parent)) {
                    parentEntry.setValue(defTarget);
                }
            }
        }        
    }

    /**
     * Fetches a branch directory as a switch from its copy source. The editor first sees the
     * branch opened as a copy of path at revision. The update then runs against the branch URL,
     * reading from a repository opened at path.
     */
    private void switchBranch(final BranchRef info,
            final DeltaEditor editor, UpdateTargets targets, long from, String branch,
            String path, long revision, Monitor monitor) throws AppException, SVNException {
        // The shared targets are cleared, and only the root is reported, at the copy revision.
        AppLogger.check(path);
        targets.clear();
        targets.add("", revision, false,
                SVNDepth.INFINITY);
        ReportingEditor updateEditor = new ReportingEditor(editor); 
        PathEditor pathEditor = 
            new PathEditor(updateEditor, branch);
        ISVNEditor switchEditor = SVNCancellableEditor.newInstance(
                new EditorWrapper(pathEditor), 
                new ProgressReporter(monitor), SVNDebugLog.getDefaultLog());
        updateEditor.openCopied(branch, false, true, path, revision);
        SvnUrl switchUrl = info.getLocation().appendPath(branch, false);
        SVNRepository svnRepo = 
                info.openRepository(path, true);
        targets.setLogger(AppLogger.get());
        AppLogger.get().log("Switch from " 
                + svnRepo.getLocation() + " to " + switchUrl);
        try {
            svnRepo.update(switchUrl.getUrl(), from, null,
                    SVNDepth.INFINITY, targets, switchEditor);
        } catch (SVNException e) {
            // FS_PATH_SYNTAX is tolerated only when the source is not a directory at the copy
            // revision. isDirectory also answers false when it cannot check. Every other failure
            // propagates.
            if (e.getErrorMessage().getErrorCode() == SVNErrorCode.FS_PATH_SYNTAX
                    && !isDirectory(info, path, revision)) {
                // The copy source is not a directory, nothing to switch.
                return;
            }
            throw e;
        }
    }

    /**
     * An empty batch index accepts any entry. Otherwise the entry is rejected when any of its
     * paths is found in the layout.
     */
    private boolean isChangeDistinguishable(
            PathIndex index, 
            ChangeInfo entry,
            RefFilter layout) {
        if (index.isEmpty()) {
            return true;
        }
        PathIndex entryIndex = entry.getPaths();
        for (String path : entryIndex.getPaths()) {
            if (layout.find(path) != null) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Returns true when the entry's path index contains the empty path, whatever the node at that
     * path holds.
     */
    private boolean hasUnresolvedCopy(ChangeInfo entry) {
        PathIndex index = entry.getPaths();
        for (String path : index.getPaths()) {
            if (path.length() == 0) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * True if any entry has the empty path in its index. The glued collector then leaves
     * fetchedRev at -1.
     */
    private boolean anyUnresolvedCopy(Collection entries) {
        for (Iterator i = entries.iterator(); i.hasNext();) {
            ChangeInfo entry = (ChangeInfo) i.next();
            if (hasUnresolvedCopy(entry)) return true;
        }
        return false;
    }
    
    /**
     * Static so it can run without an operation instance. The local branch is pointed at the
     * target's object, failing if none exists. HEAD is then linked to it and the mapping recorded,
     * before the handler is told of an update with empty content. An IOException from the handler
     * is wrapped.
     */
    static void checkoutBranch(MibeLioRepository repo, TransportType location, long revision, RefName localBranch,
            Ancestor target, boolean createEmptyDirectories, SyncListener handler) throws AppException {
        AppLogger.get().info("Checking out " + target.getName() + 
                " as " + localBranch + " to the working tree");
        RefUpdateOp.updateRefTo(
                repo, 
                localBranch, 
                repo.getObjectIdOrFail(target.getRef()), 
                true);
        RefUpdateOp.linkHead(repo, localBranch);
        AppLogger.get().info("Setting  " + localBranch + 
                " to track " + target.getName());
        repo.setMappingNode(localBranch,
                location, target);
        try {
            handler.onUpdate(repo, NodeContent.EMPTY, true);
        } catch (IOException e) {
            throw AppException.wrap(e);
        }
        // Empty directories are created for the target at the fetched revision, with no
        // monitoring.
        if (createEmptyDirectories) {
            EmptyDirCreator creator = new EmptyDirCreator(repo);
            creator.setBranchBinding(target);
            creator.setTargetRevision(revision);
            creator.run(Monitor.NONE);
        }
    }
    
    /**
     * Deleted nodes are registered with the reporting editor before the update starts. The SVNKit
     * editor is wrapped by SVNCancellableEditor, with a ProgressReporter on the monitor.
     */
    private void updateWorkingCopy(BranchRef branch, DeltaEditor editor, boolean sendCopyFrom,
            Set deletedPaths, long revision, UpdateTargets targets, Monitor monitor) 
            throws AppException, SVNException {
        targets.setLogger(AppLogger.get());
        targets.setHistory(history);
        ReportingEditor updateEditor = new ReportingEditor(editor);
        for(Iterator it = deletedPaths.iterator(); it.hasNext();) {
            EditNode nd = (EditNode)it.next();
            updateEditor.addDeleted(nd);
        }
        ISVNEditor isvnEditor = SVNCancellableEditor.newInstance(
                new EditorWrapper(updateEditor), 
                new ProgressReporter(monitor), SVNDebugLog.getDefaultLog());
        // history must already be set by fetchLogEntries. In the copy-source case sendCopyFrom is
        // not passed on.
        SVNURL source = history.locationAt(revision);
        if (source != null) {
            // Before the copy that made the branch's directory, the revision is read at the copy
            // source.
            branch.getRepository().update(source, revision, null, SVNDepth.INFINITY, targets, isvnEditor);
            return;
        }
        branch.getRepository().update(
                revision, null, SVNDepth.INFINITY, sendCopyFrom, 
                targets, isvnEditor);      
    }
    
    /**
     * Each segment that PathUtil.split yields for path is reported at from, and the path itself is
     * added without a revision. Nothing is reported as deleted.
     */
    private void fetchSingleBranch(
            BranchRef info, DeltaEditor editor, 
            boolean sendCopyFrom, long from, 
            Monitor monitor, String path) throws AppException, SVNException {
        UpdateTargets targets = new UpdateTargets();
        Iterator segmentsIter = PathUtil.split(path, 0, false).iterator();
        while (segmentsIter.hasNext()) {
            String segment =
                    (String) segmentsIter.next();
            targets.add(segment, from);
        }
        targets.add(path);
        updateWorkingCopy(
            info, editor, sendCopyFrom, 
            Collections.emptySet(), from, targets, monitor);     
    }
    
    /**
     * Segments are added at revision in order until one is a copied add or modify. At that point
     * the walk stops and returns true, and segments added before it stay in targets.
     */
    private boolean addPathAncestors(UpdateTargets targets, long revision,
            PathIndex index, String path) {
        boolean needLogEntries = false;
        Iterator segmentsIter = 
                PathUtil.split(path, 0, false).iterator();
        while (segmentsIter.hasNext()) {
            String segment = (String) segmentsIter.next();
            EditNode segmentNode = index.getNode(segment);
            if (segmentNode != null && segmentNode.hasCopyFrom()
                    && (segmentNode.isAdded() || segmentNode.isModified())) {
                needLogEntries = true;
                break;
            } else {
                targets.add(segment, revision);
            }
       }
       return needLogEntries;
    }
    
    /**
     * Subversion and application errors are both logged and treated as not a directory. That leads
     * switchBranch to skip the FS_PATH_SYNTAX failure.
     */
    private boolean isDirectory(BranchRef branch, String path, long revision) {
        try {
            return branch.getRepository().checkPath(
                    path, revision) == SVNNodeKind.DIR;
        } catch (SVNException e) {
            AppLogger.get().warn(
                    "Unable to check whether " + path 
                    + " is a file or directory: " + e.getMessage(), e);
            return false;
        } catch (AppException e) {
            AppLogger.get().warn(
                    "Unable to check whether " + path 
                    + " is a file or directory: " + e.getMessage(), e);
            return false;
        }
    }
    
    /**
     * Expands '*' segments in layout target paths into directories that exist at revision.
     * pathCache maps each wildcard prefix to its expansion and is shared across targets, so each
     * prefix is listed once.
     */
    private static List listBranchPaths(BranchRef branch,
            RefFilter layout, long revision) throws AppException, SVNException {
        List paths = new ArrayList();
        Map pathCache = new HashMap();
        for (Ancestor target : layout.getTargets()) {
            Iterable segments =
                    PathUtil.split(target.getPath(), 1, true);
            String pathWithWCs = null;
            for (Iterator segmentsIter = segments.iterator(); segmentsIter
                    .hasNext();) {
                String segment =
                        (String) segmentsIter.next();
                // Only prefixes whose last segment is '*' are expanded. The first one is listed
                // directly, and each later one is expanded under every result of the previous
                // wildcard prefix.
                if (!"*".equals(PathUtil.lastSegment(segment))) {
                    continue;
                }
                if (pathWithWCs != null &&
                        !pathCache.containsKey(segment)) {
                    String wCsRelative =
                            PathUtil.normalize(
                                    PathUtil.relativeFrom(
                                            pathWithWCs, segment));
                    List parentExpanded = 
                        (List) pathCache.get(pathWithWCs);
                    assert parentExpanded != null;
                    List expandedLeaf = new ArrayList();
                    for (Iterator parentExpandedIter =
                            parentExpanded.iterator(); parentExpandedIter
                            .hasNext();) {
                        String wcParent = 
                                (String) parentExpandedIter.next();
                        String relativeToRoot =
                                PathUtil.join(wcParent, wCsRelative);
                        expandedLeaf.addAll(listChildDirs(
                                branch, relativeToRoot, revision));
                    }
                    pathCache.put(segment, expandedLeaf);
                } else if (!pathCache.containsKey(segment)) {
                    pathCache.put(segment, 
                            listChildDirs(branch, PathUtil.normalize(segment), revision));
                }
                pathWithWCs = segment;
            }
            if (target.getPath().endsWith("/*")) {
                List branches = (List) pathCache.get(target.getPath());
                paths.addAll(branches);
            } else {
                if (pathWithWCs != null) {
                    String relative =
                            PathUtil.relativeFrom(
                                    pathWithWCs, target.getPath());
                    List parentExapnded = (List) pathCache.get(pathWithWCs);
                    assert parentExapnded != null;
                    for (Iterator parentExapndedIter =
                            parentExapnded.iterator(); parentExapndedIter
                            .hasNext();) {
                        String wcParent = 
                                (String) parentExapndedIter.next();
                        String branchPath =
                                PathUtil.join(wcParent, relative);
                        if (branch.getRepository().checkPath(
                                branchPath, revision) == SVNNodeKind.DIR) {
                            paths.add(branchPath);
                        }
                    }
                } else {
                    String branchPath = target.getPath();
                    if (branch.getRepository().checkPath(
                            branchPath, revision) == SVNNodeKind.DIR) {
                        paths.add(branchPath);
                    }
                }
            }
        }
        return paths;
    }

    /**
     * Unlike isDirectory, this lets errors propagate.
     */
    private boolean isDirectoryAt(BranchRef branch, String wcParent, long revision) 
            throws AppException, SVNException {
        return branch.getRepository().checkPath(wcParent, revision) == SVNNodeKind.DIR;
    }

    /**
     * Keeps only directory entries, joined under dirPath. A missing dirPath (FS_NOT_FOUND) yields
     * an empty list, so a wildcard over an absent folder expands to nothing. Other errors are
     * wrapped.
     */
    private static List listChildDirs(
            BranchRef info, String dirPath, long revision) throws AppException {
        List children = new ArrayList();
        Collection entries;
        SVNRepository svnRepo = info.getRepository();
        try {
            entries = svnRepo.getDir(dirPath, revision, null, (Collection) null);
            if (entries != null) {
                for (Iterator entriesIter = entries.iterator(); entriesIter
                        .hasNext();) {
                    SVNDirEntry entry = (SVNDirEntry) entriesIter.next();
                    if (entry.getKind() == SVNNodeKind.DIR) {
                        children.add(PathUtil.join(dirPath,
                                entry.getRelativePath()));
                    }
                }
            }
            return children;
        } catch (SVNException e) {
            if (e.getErrorMessage().getErrorCode() == SVNErrorCode.FS_NOT_FOUND) {
                return Collections.emptyList();
            }
            throw AppException.wrap(e);
        }
    }
}
