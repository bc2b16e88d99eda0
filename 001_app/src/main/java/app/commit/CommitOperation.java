/*
 * Commits the change between two trees, or a copy or a delete, to a Subversion repository through
 * SVNKit. doRun opens a session for each attempt and calls commitOnce, retrying on network
 * failures as the AttemptCounter allows, then sets revision properties after the commit.
 * commitTree works out which parent directories already exist, points the session at the right URL
 * and builds a commit editor. driveEditor wraps that editor in a chain, opens directories down to
 * the target, and then either closes them straight away (copy or delete) or diffs fromTree against
 * toTree through a PropertyMap listener. State shared across these steps includes relativePath,
 * the memoized head revision and the stored commitInfo.
 */
package app.commit;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.tmatesoft.svn.core.SVNAuthenticationException;
import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNProperties;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.BasicAuthenticationManager;
import org.tmatesoft.svn.core.internal.util.SVNDate;
import org.tmatesoft.svn.core.internal.util.SVNPathUtil;
import org.tmatesoft.svn.core.io.ISVNEditor;
import org.tmatesoft.svn.core.io.SVNRepository;

import app.mibelio.errors.AppException;
import app.mibelio.errors.CancelException;
import app.mibelio.errors.ChecksumException;
import app.mibelio.errors.ConflictException;
import app.mibelio.errors.NetworkException;
import app.mibelio.core.AppLogger;
import app.mibelio.core.BranchRef;
import app.mibelio.core.CommitHook;
import app.mibelio.core.EditNode;
import app.mibelio.core.FetchState;
import app.mibelio.core.MibeLioRepository;
import app.mibelio.core.PathUtil;
import app.mibelio.core.PropertyMap;
import app.mibelio.core.RepoHelper;
import app.mibelio.core.editor.ChangeTracker;
import app.mibelio.core.editor.DeletionEditor;
import app.mibelio.core.editor.DeltaAdapter;
import app.svn.commit.DeltaEditor;
import app.mibelio.core.editor.EditorAdapter;
import app.mibelio.core.editor.NotifyingEditor;
import app.svn.commit.PathSpec;
import app.svn.commit.PathTracker;
import app.mibelio.core.editor.SubmoduleStatusRecord;
import app.mibelio.core.editor.SubtreeFilterEditor;
import app.mibelio.core.filter.PathFilter;
import app.mibelio.core.tree.ObjectSource;
import app.mibelio.core.tree.TreeComparison;
import app.mibelio.core.tree.TreeDiff;
import app.mibelio.core.tree.TreeSnapshot;
import app.mibelio.core.tree.TreeSource;
import app.mibelio.core.tree.TreeWalker;
import app.mibelio.core.tree.check.AttributeFilter;
import app.mibelio.core.tree.check.CopyFilter;
import app.mibelio.core.tree.visit.TreeVisitor;
import app.mibelio.core.tree.check.FilterFlags;
import app.mibelio.core.merge.MergeStrategy;
import app.mibelio.core.tree.check.IgnoreFilter;
import app.mibelio.core.tree.check.NoopFilter;
import app.mibelio.core.tree.check.RenameFilter;
import app.mibelio.core.tree.check.SubmoduleFilter;
import app.mibelio.core.tree.check.SymlinkFilter;
import app.mibelio.core.tree.diff.DiffMapper;
import app.mibelio.core.tree.diff.DiffResult;

public class CommitOperation extends AbstractOperation {
  /**
   * Attempt budget for a copy commit in commitOnce. copyRetryCount is decremented before each
   * attempt, so the tenth failing attempt sees 0 and its ConflictException is rethrown instead of
   * retried.
   */
  private static final int DEFAULT_RETRY_COUNT = 10;
  /**
   * Ratio used by isAboveThreshold when checking a candidate directory move. A tree with 10
   * entries needs a matched count of at least 7 (10 × 0.7) to pass.
   */
  private static final double SIMILARITY_THRESHOLD = .7;

  /**
   * The two trees that commitDelta compares; wrapTree turns a null revision into TreeSource.EMPTY.
   */
  private final Revision fromTree, toTree;
  /**
   * Revision given at construction. It is the base for opening the target directory, the copy-from
   * fallback, and the value resolveRevisionForPath returns for most paths.
   */
  private final long baseRevision;
  private boolean copyMode;
  private boolean allowOverwrite;
  private boolean keywordExpansion, eolStyle;
  private boolean propertyFiltering, externalsHandling;
  private boolean retryEnabled;
  private boolean detectCopies, detectRenames;
  private boolean deleteMode;
  private boolean abortIfEmpty;
  private boolean ignoreBaseRevision;
  private boolean refreshSession, applyFilter;
  private BranchRef workspace;
  private final Ancestor target;
  private SvnUrl repositoryUrl;
  private Ancestor copySource;
  private String commitMessage;
  private String username;
  private HookPoint authorMode;
  private Date commitDate;
  /**
   * cachedHeadRevision is -1 until getBaseRevision first fetches the head. explicitRevision is -1
   * when getEffectiveRevision should fall back to baseRevision.
   */
  private long cachedHeadRevision, explicitRevision;
  /**
   * When not -1, getBaseRevision returns this value and never asks the workspace for the head
   * revision.
   */
  private long forcedRevision;
  private CommitHook commitHook;
  private MergeStrategy mergeStrategy;
  private PathFilter pathFilter;
  /**
   * Raw Set of String paths. Each path becomes a deleted path in the ChangeTracker and a 'D' node
   * in the DeletionEditor, and it pins the base revision of its parent in resolveRevisionForPath.
   */
  private Set pathsToDelete;
  /**
   * Written only by setCommitInfo, after closeEdit succeeds or through the public setter;
   * getNewRevision reads it. doRun keeps its own local of the same name.
   */
  private SVNCommitInfo commitInfo;
  /**
   * Path of repositoryUrl relative to the URL the session was last moved to by updateRelativePath;
   * it stays null until a refresh-head path sets it.
   */
  private String relativePath;
  private DateMode dateMode;
  private AttemptCounter retryPolicy;
  private SessionConfigurer stateHandler;
  /**
   * Receives callbacks before and after openTree deletes, adds or opens the target directory; it
   * defaults to ChangeListener.NONE.
   */
  ChangeListener dirListener;

  /**
   * workspace must be non-null, because initWorkspace reads its commit hook. loadConfig copies
   * four boolean options from the repository's SVN metadata into fields here, so those flags are
   * fixed when construction ends. The revision fields start at -1, which means unset.
   */
  public CommitOperation(MibeLioRepository repo, BranchRef workspace, Revision fromTree, Revision toTree, Ancestor target,
      long revision) {
    super(repo);
    initWorkspace(workspace);
    this.target = target;
    this.fromTree = fromTree;
    this.toTree = toTree;
    this.baseRevision = revision;
    refreshSession = false;
    stateHandler = SessionConfigurer.DEFAULT;
    detectRenames = true;
    loadConfig();
    commitInfo = null;
    dirListener = ChangeListener.NONE;
    authorMode = HookPoint.FSFS_BASIC_AUTH_MANAGER;
    dateMode = DateMode.FSFS_WITHIN_TRANSACTION;
    cachedHeadRevision = -1;
    ignoreBaseRevision = false;
    forcedRevision = -1;
    applyFilter = false;
  }

  @Override
  public void doRun(Monitor notify) {
    // Runs once before the retry loop, not again for each attempt.
    RepoHelper.checkSvnUuid(workspace);

    // A local that shadows the field; when no policy was set, attempts are unlimited.
    AttemptCounter retryPolicy = getRetryPolicy();
    if (retryPolicy == null) {
      retryPolicy = AttemptCounter.unlimited();
    }

    NetworkException ex = null;
    SVNCommitInfo commitInfo = null;
    // Each attempt opens a fresh session. Success clears ex and breaks out of the loop. A
    // NetworkException consumes one attempt, clears the object cache and loops again. Any other
    // exception leaves doRun at once.
    while (retryPolicy.hasRemaining()) {
      boolean refreshHead = isRefreshSession();
      // Read on every attempt, so a change to refreshSession between attempts takes effect.
      SVNRepository session = openRepository(refreshHead);
      try {
        commitInfo = commitOnce(notify, session, commitInfo, refreshHead);
        // Uses the same session as the commit, after the new revision exists.
        setRevisionProps(session, commitInfo);
        ex = null;
      } catch (NetworkException e1) {
        ex = e1;
        retryPolicy.consume();
        // Drops cached repository objects so the next attempt does not reuse anything read during
        // the failed one.
        repo.getObjectCache().clear();
        if (retryPolicy.hasRemaining()) {
          AppLogger.get().error("Temporary network problems, retrying", e1);
        }
        continue;
      }
      break;
    }
    // Non-null only when the last attempt failed on the network and the budget ran out; that
    // failure is rethrown. If the policy had no attempts to begin with, the loop body never runs
    // and nothing is committed or thrown.
    if (ex != null) {
      throw ex;
    }
  }

  private SVNCommitInfo commitOnce(Monitor notify, SVNRepository session, SVNCommitInfo commitInfo, boolean refreshHead) {
    // First tries the configured URL. If its root path "" exists at head, the refresh is cancelled
    // for this attempt. Otherwise the session moves to the repository root, so that missing parent
    // directories can be created under it.
    if (refreshHead) {
      setRepositoryLocation(session, false);
      if (pathExists(session, "", -1)) {
        refreshHead = false;
      } else {
        setRepositoryLocation(session, true);
      }
    }
    // The existence check on the target is skipped when refreshing, because the target's parents
    // may not exist yet.
    if (!isCopy()) {
      if (!refreshHead) {
        verifySource(this.workspace, this.target);
      }
      commitInfo = commitTree(session, this.target, null, fromTree, toTree, notify, refreshHead);
    } else {
      // A non-fatal ConflictException repeats the copy commit until DEFAULT_RETRY_COUNT attempts
      // are used up. A fatal one is rethrown at once.
      if (retryEnabled) {
        int copyRetryCount = DEFAULT_RETRY_COUNT;
        boolean retry = true;
        while (retry) {
          retry = false;
          try {
            copyRetryCount--;
            commitInfo = commitTree(session, copySource, this.target, fromTree, toTree, notify, refreshHead);
          } catch (ConflictException ce) {
            if (copyRetryCount == 0) {
              throw ce;
            }
            if (ce.isFatal()) {
              throw ce;
            }
            retry = true;
          }
          // retryEnabled is always true inside this branch, so only retry decides.
          if (!(retryEnabled && retry)) {
            break;
          }
        }
      } else {
        commitInfo = commitTree(session, copySource, this.target, fromTree, toTree, notify, refreshHead);
      }
    }
    return commitInfo;
  }

  /**
   * Opens a new session from the workspace for repositoryUrl and sets its location before
   * returning it.
   */
  private SVNRepository openRepository(boolean refreshHead) {
    SVNRepository session = workspace.openSession(repositoryUrl, true);
    setRepositoryLocation(session, refreshHead);
    return session;
  }

  /**
   * With refreshHead, the session moves to the repository root and relativePath is recomputed
   * against it. Otherwise the session goes to the configured URL. SVN errors are wrapped in
   * AppException.
   */
  private void setRepositoryLocation(SVNRepository session, boolean refreshHead) {
    try {
      if (refreshHead) {
        SVNURL rootUrl = findRepositoryRoot(session);
        updateRelativePath(SvnUrl.wrap(rootUrl));
        session.setLocation(rootUrl, false);
      } else {
        session.setLocation(repositoryUrl.getUrl(), false);
      }
    } catch (SVNException e) {
      throw AppException.wrap(e);
    }
  }

  /**
   * SVNKit's getRepositoryRoot(false) may return null when no connection has been made yet; the
   * second call with true forces the lookup.
   */
  private SVNURL findRepositoryRoot(SVNRepository session) throws SVNException {
    SVNURL rootUrl = session.getRepositoryRoot(false);
    if (rootUrl == null) {
      rootUrl = session.getRepositoryRoot(true);
    }
    return rootUrl;
  }

  /**
   * Applies only in FSFS_BASIC_AUTH_MANAGER mode with a username set. The author is then conveyed
   * by a BasicAuthenticationManager with an empty password. The other modes send svn:author as a
   * revision property, during or after the transaction.
   */
  private void configureAuth(SVNRepository session) {
    String svnUsername = getUsername();
    if (svnUsername != null && getAuthorMode() == HookPoint.FSFS_BASIC_AUTH_MANAGER) {
      session.setAuthenticationManager(new BasicAuthenticationManager(svnUsername, ""));
    }
  }

  @Override
  protected void check() {
    AppLogger.requireNonNull(commitMessage);
    AppLogger.requireNonNull(workspace);
    if (!copyMode && !deleteMode) {
      AppLogger.requireNonNull(fromTree);
      AppLogger.requireNonNull(toTree);
    }
    AppLogger.requireNonNull(target);
    AppLogger.requireNonNull(repositoryUrl);
    if (copyMode) {
      AppLogger.requireNonNull(copySource);
    }
    AppLogger.check(!(copyMode && deleteMode));
  }

  public void setAbortIfEmpty(boolean abortIfEmpty) {
    this.abortIfEmpty = abortIfEmpty;
  }

  public void setRepositoryUrl(SvnUrl repositoryUrl) {
    this.repositoryUrl = repositoryUrl;
  }

  public void setCopySource(Ancestor copySource) {
    this.copySource = copySource;
  }

  public void setCommitMessage(String commitMessage) {
    this.commitMessage = commitMessage;
  }

  public void setRetryEnabled(boolean retryEnabled) {
    this.retryEnabled = retryEnabled;
  }

  public void setCopyMode(boolean copyMode) {
    this.copyMode = copyMode;
  }

  public void setAllowOverwrite(boolean allowOverwrite) {
    this.allowOverwrite = allowOverwrite;
  }

  /**
   * Stays null until a commit closes, and is not updated when an empty commit is aborted.
   */
  public SVNCommitInfo getCommitInfo() {
    return commitInfo;
  }

  /**
   * Returns -1 when no commit info has been stored.
   */
  public long getNewRevision() {
    return getCommitInfo() == null ? -1 : getCommitInfo().getNewRevision();
  }

  public void setDetectCopies(boolean detectCopies) {
    this.detectCopies = detectCopies;
  }

  public void setDetectRenames(boolean detectRenames) {
    this.detectRenames = detectRenames;
  }

  public void setExplicitRevision(long explicitRevision) {
    this.explicitRevision = explicitRevision;
  }

  public void setCommitHook(CommitHook hook) {
    this.commitHook = hook;
  }

  /**
   * MergeStrategy.DEFAULT, the only strategy, is the tree change this operation sends.
   */
  public void setMergeStrategy(MergeStrategy mergeStrategy) {
    this.mergeStrategy = mergeStrategy;
  }

  public void setPathFilter(PathFilter pathFilter) {
    this.pathFilter = pathFilter;
  }

  public void setDeleteMode(boolean deleteMode) {
    this.deleteMode = deleteMode;
  }

  public void setUsername(String username) {
    this.username = username;
  }

  public void setCommitDate(Date commitDate) {
    this.commitDate = commitDate;
  }

  public void setPathsToDelete(Set pathsToDelete) {
    this.pathsToDelete = pathsToDelete;
  }

  public String getUsername() {
    return username;
  }

  public Date getCommitDate() {
    return commitDate;
  }

  public void setRefreshSession(boolean refreshSession) {
    this.refreshSession = refreshSession;
  }

  public boolean isRefreshSession() {
    return refreshSession;
  }

  public boolean isApplyFilter() {
    return applyFilter;
  }

  public void setApplyFilter(boolean applyFilter) {
    this.applyFilter = applyFilter;
  }

  public SessionConfigurer getStateHandler() {
    return stateHandler;
  }

  public void setStateHandler(SessionConfigurer stateHandler) {
    this.stateHandler = stateHandler;
  }

  public void setDirListener(ChangeListener dirListener) {
    this.dirListener = dirListener;
  }

  public AttemptCounter getRetryPolicy() {
    return retryPolicy;
  }

  public void setRetryPolicy(AttemptCounter retryPolicy) {
    this.retryPolicy = retryPolicy;
  }

  public void setForcedRevision(long forcedRevision) {
    this.forcedRevision = forcedRevision;
  }

  public void setAuthorMode(HookPoint mode) {
    this.authorMode = mode;
  }

  public void setDateMode(DateMode dateMode) {
    this.dateMode = dateMode;
  }

  private HookPoint getAuthorMode() {
    return authorMode;
  }

  private DateMode getDateMode() {
    return dateMode;
  }

  public void setIgnoreBaseRevision(boolean ignore) {
    ignoreBaseRevision = ignore;
  }

  /**
   * Recomputes relativePath from decoded URL strings. For example, a root decoding to ".../repo"
   * and a repositoryUrl decoding to ".../repo/trunk/proj" give "trunk/proj".
   */
  private void updateRelativePath(SvnUrl rootUrl) {
    this.relativePath = SVNPathUtil.getRelativePath(rootUrl.toDecodedString(), repositoryUrl.toDecodedString());
  }

  private String getRelativePath() {
    return relativePath;
  }

  public void setCommitInfo(SVNCommitInfo commitInfo) {
    this.commitInfo = commitInfo;
  }

  /**
   * Sets the workspace and also takes the workspace's commit hook as this operation's hook.
   */
  private void initWorkspace(BranchRef workspace) {
    this.workspace = workspace;
    setCommitHook(workspace.getCommitHook());
  }

  /**
   * load() must run before the options are read, so the flags reflect the stored metadata.
   */
  private void loadConfig() {
    FetchState svnMeta = repo.getSvnMeta();
    svnMeta.load();
    eolStyle = svnMeta.getOptions().isEolStyle();
    keywordExpansion = svnMeta.getOptions().isKeywordExpansion();
    propertyFiltering = svnMeta.getOptions().isPropertyFiltering();
    externalsHandling = svnMeta.getOptions().isExternalsHandling();
  }

  @Override
  protected void init() {
    setCommitMessage("");
    setAbortIfEmpty(true);
    setCopySource(null);
    setRetryEnabled(false);
    setCopyMode(false);
    setAllowOverwrite(false);
    setDetectCopies(true);
    setExplicitRevision(-1);
    setPathFilter(PathFilter.DEFAULT);
    setDeleteMode(false);
  }

  /**
   * Checks the target URL at head (-1). A missing path ends the commit with a ConflictException,
   * worded differently for delete mode.
   */
  private void verifySource(BranchRef workspace, Ancestor target) {
    String targetPath = target.getPath();
    SvnUrl targetUrl = repositoryUrl.appendPath(targetPath, false);
    boolean pathExists = workspace.checkPath(targetUrl, -1, true);
    if (!pathExists && !isCopy()) {
      if (!deleteMode) {
        throw new ConflictException("Cannot commit: SVN URL " + targetUrl + " does not exist in the repository in r"
            + this.baseRevision);
      } else {
        throw new ConflictException("Cannot delete '" + targetPath + "': it doesn't exist in the repository");
      }
    }
  }

  /**
   * Resolves createPaths and changePaths, moves the session, prepares state and builds the commit
   * editor, then hands everything to driveEditor. SVN errors raised before editing starts are
   * wrapped, without being mapped to conflicts.
   */
  private SVNCommitInfo commitTree(SVNRepository session, Ancestor source, Ancestor destination, Revision fromTree, Revision toTree,
      Monitor notify, boolean refreshHead) {
    ISVNEditor rawEditor;
    Set changePaths;
    // Stays true unless, while refreshing, relativePath itself is missing on the server. In that
    // case every directory below is new, and the empty changePaths set makes openTree add each
    // directory instead of opening it.
    boolean allSubpaths = true;
    Set createPaths;
    try {
      if (deleteMode) {
        verifyNotDeleted(source);
      }
      if (refreshHead) {
        createPaths = collectParentPaths(this.workspace, refreshHead);
      } else {
        createPaths = null;
      }
      if (refreshHead && createPaths != null) {
        allSubpaths = createPaths.contains(getRelativePath());
      }
      if (allSubpaths) {
        changePaths = collectChangedPaths(this.workspace, source, baseRevision);
      } else {
        changePaths = Collections.emptySet();
      }
      // createPaths holds "" and the existing ancestors of relativePath. One prefix is picked from
      // it through PathUtil.isPrefix, and the session moves to root plus that prefix, with
      // relativePath recomputed against the new location.
      if (refreshHead && createPaths != null) {
        String prefix = "";
        for (String path : (Set<String>) createPaths) {
          if (PathUtil.isPrefix(path, prefix, false)) {
            prefix = path;
          }
        }
        SVNURL rootUrl = findRepositoryRoot(session).appendPath(prefix, false);
        updateRelativePath(SvnUrl.wrap(rootUrl));
        session.setLocation(rootUrl, false);
      } else {
        session.setLocation(repositoryUrl.getUrl(), false);
      }
      // Called with false before the editor exists; setRevisionProps calls it again with true
      // after the commit.
      prepareStateHandler(session, false);
      rawEditor = createCommitEditor(session);
    } catch (SVNException e) {
      throw AppException.wrap(e);
    }
    return driveEditor(rawEditor, source, destination, fromTree, toTree, notify, changePaths, createPaths, refreshHead);
  }

  private void prepareStateHandler(SVNRepository session, boolean refreshHead) {
    getStateHandler().configure(session, refreshHead);
  }

  /**
   * Authentication must be installed before getCommitEditor, which opens the transaction with the
   * message and the revision properties.
   */
  private ISVNEditor createCommitEditor(SVNRepository session) throws SVNException {
    configureAuth(session);
    return session.getCommitEditor(commitMessage, null, false, buildRevisionProps(), null);
  }

  /**
   * Sets svn:date only in FSFS_WITHIN_TRANSACTION date mode and svn:author only in
   * WITHIN_TRANSACTION author mode, each only when the value is non-null. With neither condition
   * met, the returned properties are empty.
   */
  private SVNProperties buildRevisionProps() {
    SVNProperties properties = new SVNProperties();
    if (getCommitDate() != null && getDateMode() == DateMode.FSFS_WITHIN_TRANSACTION) {
      properties.put("svn:date", SVNDate.formatDate(getCommitDate()));
    }
    if (getUsername() != null && getAuthorMode() == HookPoint.WITHIN_TRANSACTION) {
      properties.put("svn:author", getUsername());
    }
    return properties;
  }

  /**
   * A null info at head means the path is gone, so the delete stops with a ConflictException
   * naming the target path.
   */
  private void verifyNotDeleted(Ancestor target) throws SVNException {
    boolean alreadyDeleted = workspace.getRepository().info(target.getPath(), -1) == null;
    if (alreadyDeleted) {
      throw new ConflictException("The directory " + this.target.getPath() + " is already deleted");
    }
  }

  /**
   * isLogEnabled carries refreshHead from commitTree. Any Throwable aborts the edit, so the open
   * transaction is discarded, and is then rethrown wrapped. An abort failure is only logged, so it
   * cannot hide the original error.
   */
  private SVNCommitInfo driveEditor(ISVNEditor rawEditor, Ancestor source, Ancestor destination, Revision fromTree,
      Revision toTree, Monitor notify, Set changePaths, Set createPaths, boolean isLogEnabled) {
    DeltaEditor editor = buildEditorChain(rawEditor, createPaths, changePaths, isLogEnabled);
    boolean fastCopy;
    try {
      openTree(editor, source, destination, changePaths, notify);
      // Copy and delete commits carry no tree delta. They close one directory per component of the
      // source path, plus the root for a copy, whose last component was added as a directory.
      if (copyMode || deleteMode) {
        try {
          String currentPath = source.getPath();
          while (currentPath.length() > 0) {
            editor.closeDir();
            currentPath = PathUtil.parent(currentPath);
          }
          if (!deleteMode) {
            editor.closeDir();
          }
          SVNCommitInfo commitInfo = editor.closeEdit();
          setCommitInfo(commitInfo);
          return commitInfo;
        } catch (SVNException e) {
          throw AppException.wrap(e);
        }
      } else {
        try {
          fastCopy = runHook(editor);
        } catch (SVNException e) {
          throw AppException.wrap(e);
        } catch (IOException e) {
          throw AppException.wrap(e);
        }
        return commitDelta(fromTree, toTree, notify, source.getPath(), destination == null ? null : destination.getPath(),
            editor, fastCopy);
      }
    } catch (Throwable t) {
      if (editor != null) {
        try {
          editor.abortEdit();
        } catch (SVNException e1) {
          AppLogger.get().error(e1.getMessage(), e1);
        }
      }
      throw AppException.wrap(t);
    }
  }

  /**
   * When a hook exists, it writes to the editor first. The result is then treated as a change, so
   * abortIfEmpty cannot discard the commit.
   */
  private boolean runHook(DeltaEditor editor) throws SVNException, IOException {
    boolean fastCopy = false;
    if (commitHook != null) {
      commitHook.apply(editor);
      fastCopy = true;
    }
    return fastCopy;
  }

  /**
   * The head revision is fetched at most once per operation and then reused, unless forcedRevision
   * overrides it.
   */
  private long getBaseRevision(BranchRef workspace) {
    if (forcedRevision != -1) {
      return forcedRevision;
    }
    if (cachedHeadRevision == -1) {
      cachedHeadRevision = workspace.getHeadRevision();
    }
    return cachedHeadRevision;
  }

  /**
   * Uses the workspace's own session, moved with setRepositoryLocation. "" is always included.
   * After the prefixes are reversed, the first one found on the server and every one after it are
   * added without further lookups. The result is the set of relativePath prefixes treated as
   * existing.
   */
  private Set collectParentPaths(BranchRef workspace, boolean refreshHead) {
    Set existingPaths = new HashSet();
    SVNRepository session = workspace.getRepository();
    setRepositoryLocation(session, refreshHead);
    String relativePath = AppLogger.requireNonNull(getRelativePath());
    existingPaths.add("");
    Iterable<String> prefixes = PathUtil.split(relativePath, 1, true);
    List<String> reversed = new ArrayList<>();
    for (String prefix : prefixes) {
      reversed.add(prefix);
    }
    Collections.reverse(reversed);
    boolean pathExists = false;
    for (String prefix : reversed) {
      if (pathExists || pathExists(session, prefix, -1)) {
        pathExists = true;
        existingPaths.add(prefix);
      }
    }
    return existingPaths;
  }

  /**
   * Returns the prefixes of the target path, and the target path itself, that exist at head under
   * repositoryUrl. An empty target path gives an empty set, so every ancestor counts as new.
   */
  private Set collectChangedPaths(BranchRef workspace, Ancestor ancestor, long baseRev) {
    Set changedPaths = new HashSet();
    String targetPath = ancestor.getPath();
    if (targetPath.length() == 0) {
      return changedPaths;
    }
    SVNRepository session = workspace.getRepository();
    try {
      session.setLocation(repositoryUrl.getUrl(), false);
    } catch (SVNException e) {
      throw AppException.wrap(e);
    }
    for (String prefix : PathUtil.split(targetPath, 1, false)) {
      if (pathExists(session, prefix, -1)) {
        changedPaths.add(prefix);
      }
    }
    if (pathExists(session, targetPath, -1)) {
      changedPaths.add(targetPath);
    }
    return changedPaths;
  }

  /**
   * Sets the target revision to -1, opens the root, then opens or adds each ancestor of the
   * target. In copy or delete mode an existing target is deleted (this is refused for a copy
   * unless allowOverwrite is set), and a copy then adds the target again with its copy-from.
   * Otherwise the target is opened at baseRevision. The listed filesystem errors become
   * ConflictException(e, true).
   */
  private void openTree(DeltaEditor editor, Ancestor raw, Ancestor destination, Set mutablePaths, Monitor writer) {
    try {
      String rawTarget = raw.getPath();
      writer.record(getBaseRevision(workspace), "", true, LogMessage.openDirectory, -1);
      editor.targetRevision(-1);
      editor.openRoot(resolveRevisionForPath("", mutablePaths, getBaseRevision(workspace)));
      if (rawTarget.length() == 0) {
        return;
      }
      Iterable<String> prefixes = PathUtil.split(rawTarget, 1, false);
      for (String prefix : prefixes) {
        openOrAddDir(mutablePaths, editor, prefix, resolveRevisionForPath(prefix, mutablePaths, getBaseRevision(workspace)), writer);
      }
      if (isCopy() || deleteMode) {
        if (mutablePaths.contains(rawTarget)) {
          if (isCopy() && !allowOverwrite) {
            throw new ConflictException("Cannot create '" + copySource.getPath() + "': it already exists in the repository");
          }
          writer.record(getBaseRevision(workspace), rawTarget, true, LogMessage.deleteDirectory, -1);
          dirListener.beforeDeleteEntry(editor, rawTarget);
          editor.deleteEntry(rawTarget, ignoreBaseRevision ? -1 : getBaseRevision(workspace));
          dirListener.afterDeleteEntry(editor, rawTarget);
        } else if (deleteMode) {
          throw new ConflictException("Cannot delete '" + this.target.getPath() + "': it doesn't exist in the repository");
        }
        if (!deleteMode) {
          writer.record(getBaseRevision(workspace), rawTarget, true, LogMessage.addDirectory, -1);
          dirListener.beforeAddDir(editor, rawTarget);
          // Copy-from is the destination path at explicitRevision when set, else at baseRevision.
          // Without a destination the directory is added with no history (null, -1).
          editor.addDir(rawTarget, destination == null ? null : destination.getPath(), destination == null ? -1 : getEffectiveRevision() != -1 ? getEffectiveRevision() : baseRevision);
          dirListener.afterAddDir(editor, rawTarget);
        }
      } else {
        writer.record(baseRevision, rawTarget, true, LogMessage.addDirectory, -1);
        dirListener.beforeOpenDir(editor, rawTarget);
        editor.openDir(rawTarget, baseRevision);
        dirListener.afterOpenDir(editor, rawTarget);
      }
    } catch (IOException e) {
      throw AppException.wrap(e);
    } catch (SVNException e) {
      SVNErrorCode errorCode = e.getErrorMessage().getErrorCode();
      if (errorCode == SVNErrorCode.CHECKSUM_MISMATCH) {
        throw new ChecksumException(e);
      } else if (errorCode == SVNErrorCode.FS_NOT_DIRECTORY) {
        throw new ConflictException(e, true);
      } else if (errorCode == SVNErrorCode.FS_NOT_FOUND) {
        throw new ConflictException(e, true);
      } else if (errorCode == SVNErrorCode.FS_TXN_OUT_OF_DATE) {
        throw new ConflictException(e, true);
      } else if (errorCode == SVNErrorCode.FS_CONFLICT) {
        throw new ConflictException(e, true);
      } else {
        throw AppException.wrap(e);
      }
    }
  }

  /**
   * Returns -1 for every path when ignoreBaseRevision is set. Example: deleting target "a/b" while
   * resolving "a" gives depth 1 against 2 target segments, so baseRevision is returned. A direct
   * parent of a path in targetPaths gets -1, and any other path gets baseRevision.
   */
  private long resolveRevisionForPath(String path, Set targetPaths, long baseRevision) {
    if (ignoreBaseRevision) {
      return -1;
    }
    int depth = PathUtil.countSegments(path);
    if (deleteMode && PathUtil.isPrefix(target.getPath(), path, true) && PathUtil.countSegments(target.getPath()) == depth + 1) {
      return baseRevision;
    } else if (isCopy() && PathUtil.isPrefix(copySource.getPath(), path, true) && PathUtil.countSegments(copySource.getPath()) == depth + 1) {
      return baseRevision;
    } else if (pathsToDelete != null) {
      for (Object target : pathsToDelete) {
        String deletedPath = (String) target;
        if (PathUtil.isPrefix(deletedPath, path, true) && PathUtil.countSegments(deletedPath) == depth + 1) {
          return baseRevision;
        }
      }
    }
    for (Object target : targetPaths) {
      String targetPath = (String) target;
      if (PathUtil.isPrefix(targetPath, path, true) && PathUtil.countSegments(targetPath) == depth + 1) {
        return -1;
      }
    }
    return baseRevision;
  }

  /**
   * The raw editor is wrapped by EditorAdapter, then DeltaAdapter, then ChangeTracker.
   * SubtreeFilterEditor is added only when filtering is on, SubmoduleStatusRecord only when
   * verbose, and NotifyingEditor always. DeletionEditor is added last when pathsToDelete is set.
   * Calls from the caller pass through the wrappers from the last added inward, down to the raw
   * editor.
   */
  private DeltaEditor buildEditorChain(ISVNEditor rawEditor, Set targetPaths, Set paths, boolean isVerbose) {
    EditorAdapter edit = new EditorAdapter(rawEditor);
    DeltaAdapter deltaAdapter = new DeltaAdapter(edit, AppLogger.get());
    DeltaEditor chain = buildChangeTracker(deltaAdapter, isVerbose, targetPaths, paths);

    if (isApplyFilter()) {
      chain = new SubtreeFilterEditor(chain, baseRevision, paths, workspace, repositoryUrl, isVerbose);
    }
    if (isVerbose) {
      chain = addPropertyChanges(chain, targetPaths);
    }
    chain = new NotifyingEditor(chain, false);
    ((NotifyingEditor) chain).setOptions(new Options(eolStyle, keywordExpansion, propertyFiltering, true, externalsHandling));
    ((NotifyingEditor) chain).setEditorOptions(workspace.getEditorSettings().getOptions());
    if (pathsToDelete != null) {
      chain = wrapWithDeletions(chain, pathsToDelete);
    }
    return chain;
  }

  /**
   * Marks as created each component of basePath missing from targetPaths, and for a copy each
   * copySource prefix missing from refspecPaths plus copySource itself. It marks as deleted
   * pathsToDelete and, in delete mode, the target. Paths are joined with basePath, except created
   * parents when isLogEnabled is true.
   */
  private ChangeTracker buildChangeTracker(DeltaEditor chain, boolean isLogEnabled, Set targetPaths, Set refspecPaths) {
    ChangeTracker tracker = new ChangeTracker(chain);
    tracker.setFromRoot(isLogEnabled);
    tracker.setRootPath(getRelativePath());
    String targetPath = copySource != null ? copySource.getPath() : target.getPath();
    tracker.setTargetPath(getRelativePath() == null ? targetPath : PathUtil.join(getRelativePath(), targetPath));
    String basePath = getRelativePath() == null ? "" : getRelativePath();
    if (targetPaths != null) {
      for (String path : PathUtil.split(basePath, 1, true)) {
        if (!targetPaths.contains(path)) {
          tracker.addCreatedPath(isLogEnabled ? path : PathUtil.join(basePath, path));
        }
      }
    }
    if (copySource != null) {
      for (String path : PathUtil.split(copySource.getPath(), 1, false)) {
        if (refspecPaths == null || !refspecPaths.contains(path)) {
          tracker.addCreatedPath(PathUtil.join(basePath, path));
        }
      }
      tracker.addCreatedPath(PathUtil.join(basePath, copySource.getPath()));
    }
    List<String> pathsToAdd = new ArrayList<>();
    if (pathsToDelete != null) {
      pathsToAdd.addAll(pathsToDelete);
    }
    if (deleteMode) {
      pathsToAdd.add(target.getPath());
    }

    for (String path : pathsToAdd) {
      tracker.addDeletedPath(PathUtil.join(basePath, path));
    }
    return tracker;
  }

  /**
   * Adds an 'A' node for each component of relativePath that is missing from paths, so those
   * parent directories show up as added.
   */
  private DeltaEditor addPropertyChanges(DeltaEditor chain, Set paths) {
    SubmoduleStatusRecord statusRecord = new SubmoduleStatusRecord(chain, getRelativePath());

    if (paths != null) {
      for (String path : PathUtil.split(getRelativePath(), 1, true)) {
        if (!paths.contains(path)) {
          statusRecord.addNode(new EditNode(path, -1, null, -1, 'A', false));
        }
      }
    }

    return statusRecord;
  }

  /**
   * Each path gets a 'D' node at the base revision. Because getBaseRevision is memoized, all nodes
   * share one head lookup.
   */
  private DeltaEditor wrapWithDeletions(DeltaEditor chain, Set paths) {
    DeletionEditor deletionEditor = new DeletionEditor(chain);
    for (Object path : paths) {
      String str = (String) path;
      long revision = getBaseRevision(workspace);
      deletionEditor.addNode(new TrackingEditor(this, str, revision, 'D', false));
    }
    return deletionEditor;
  }

  /**
   * Diffs the two trees, optionally extends the copy map with detected directory moves, and then
   * replays the diff through a DiffMapper. In that replay the PropertyMap listener writes changes
   * to the editor. The edit is aborted on cancellation, or when nothing changed and abortIfEmpty
   * is set. Otherwise the edit closes and the new revision is stored and logged. The PropertyMap
   * is released in finally on every outcome.
   */
  private SVNCommitInfo commitDelta(Revision fromTree, Revision toTree, Monitor notify, String relativePathFrom,
      String relativePathTo, DeltaEditor editor, boolean fastCopy) {
    PropertyMap setPropertiesBuilder = null;
    try {
      TreeSource fromSource = wrapTree(fromTree);
      TreeSource toSource = wrapTree(toTree);
      DiffResult diff = compareTrees(fromSource, toSource);
      HashMap addCpMap = diff.getCopySources();
      HashMap deleteCpMap = diff.getSourceRevisions();
      SortedSet existingSet = diff.getPaths();
      // Snapshot of the delete keys taken before detectMovesLoop adds entries, so moves found
      // later do not count as changes in applyFilters.
      HashSet additionalDeleteSet = new HashSet(deleteCpMap.keySet());
      if (detectRenames && detectCopies) {
        detectMovesLoop(addCpMap, deleteCpMap, fromTree, toTree);
      }
      TreeDiff mediator = new DiffMapper(addCpMap);
      mediator.prepare();
      // compareTrees has already walked both sources, so they are rewound before the mediator uses
      // them.
      fromSource.reset();
      toSource.reset();
      TreeVisitor pathSet = buildPathSet(relativePathTo == null ? relativePathFrom : relativePathTo, existingSet);
      fromSource = wrapTreeWithFilter(fromSource, pathSet);
      toSource = wrapTreeWithFilter(toSource, pathSet);
      mediator.addSource(fromSource);
      mediator.addSource(toSource);
      List ignoreFiles = new ArrayList(), attributeFiles = new ArrayList(), externalsFiles = new ArrayList();
      List copyTargets = new ArrayList();

      collectMoves(fromTree, toTree, addCpMap, ignoreFiles, attributeFiles, externalsFiles, copyTargets);
      mediator.setFilter(combineOperations(ignoreFiles, attributeFiles, externalsFiles, copyTargets));
      mediator.setRecursive(true);
      PathSpec pathSpec = PathSpec.fromConfig(repo.getSvnMeta().getFilterConfig(workspace.getKey()));
      PathSpec filterSpec = buildFilterChain(pathSpec);
      applyFilters(addCpMap, filterSpec, additionalDeleteSet, this.copySource != null ? copySource : target);
      setPropertiesBuilder = new PropertyMap(repo, this.workspace, editor, relativePathFrom, relativePathTo, this.baseRevision,
          this.explicitRevision, addCpMap, pathSpec, copySource != null ? copySource : target, this.pathFilter, attributeFiles, ignoreFiles,
          externalsFiles, existingSet, fromSource, toSource, notify);
      mediator.addListener(setPropertiesBuilder);
      mediator.run();

      // A commit hook always counts as a change, even if the tree walk produced nothing.
      boolean somethingChanged = fastCopy || setPropertiesBuilder.hasChanges();
      try {
        notify.checkCancelled();
      } catch (CancelException ce) {
        editor.abortEdit();
        throw ce;
      }
      // Returns null without calling setCommitInfo, so setRevisionProps in doRun skips its work
      // for this attempt.
      if (!somethingChanged && abortIfEmpty) {
        editor.abortEdit();
        return null;
      }
      // Closes one directory per component of relativePathFrom, then the root. This mirrors the
      // opens done by openTree.
      if (!deleteMode) {
        String currentPath = relativePathFrom;
        while (currentPath.length() > 0) {
          editor.closeDir();
          currentPath = PathUtil.parent(currentPath);
        }
      }
      editor.closeDir();
      SVNCommitInfo commitInfo = editor.closeEdit();
      setCommitInfo(commitInfo);
      AppLogger.get().info("Committed revision " + getNewRevision());
      notify.record(getNewRevision(), "", true, LogMessage.revisionCommitted, -1);
      return commitInfo;
    } catch (SVNException e) {
      // The same error codes as in openTree map to ConflictException here, but with false instead
      // of true.
      SVNErrorCode errorCode = e.getErrorMessage().getErrorCode();
      if (errorCode == SVNErrorCode.CHECKSUM_MISMATCH) {
        throw new ChecksumException(e);
      } else if (errorCode == SVNErrorCode.FS_NOT_DIRECTORY) {
        throw new ConflictException(e, false);
      } else if (errorCode == SVNErrorCode.FS_NOT_FOUND) {
        throw new ConflictException(e, false);
      } else if (errorCode == SVNErrorCode.FS_TXN_OUT_OF_DATE) {
        throw new ConflictException(e, false);
      } else if (errorCode == SVNErrorCode.FS_CONFLICT) {
        throw new ConflictException(e, false);
      } else {
        throw AppException.wrap(e);
      }
    } finally {
      if (setPropertiesBuilder != null) {
        setPropertiesBuilder.release();
      }
    }
  }

  /**
   * Starts from the configured PathSpec and adds a spec for each enabled option. PROPERTIES is
   * added when either propertyFiltering or externalsHandling is on.
   */
  private PathSpec buildFilterChain(PathSpec pathFilter) {
    PathTracker filterChain = new PathTracker();
    filterChain.add(pathFilter);
    if (this.keywordExpansion) {
      filterChain.add(PathSpec.RENAMES);
    }
    if (this.eolStyle) {
      filterChain.add(PathSpec.EOL);
    }
    if (this.propertyFiltering || this.externalsHandling) {
      filterChain.add(PathSpec.PROPERTIES);
    }
    if (this.externalsHandling) {
      filterChain.add(PathSpec.EXTERNALS);
    }
    return filterChain;
  }

  /**
   * Drops a copy mapping when its destination, or its non-null source, is filtered. Removal goes
   * through the iterator, so the map can change while it is being walked.
   */
  private void applyFilters(Map mergedMap, PathSpec pathFilter, Set mutablePaths, Ancestor remoteInfo) {
    for (Iterator iterator = mergedMap.entrySet().iterator(); iterator.hasNext(); ) {
      Map.Entry entry = (Map.Entry) iterator.next();
      String destinationPath = (String) entry.getKey();
      String sourcePath = (String) entry.getValue();
      boolean isChange = mutablePaths.contains(destinationPath);
      if (isFiltered(pathFilter, remoteInfo, destinationPath, isChange)) {
        iterator.remove();
      } else if (sourcePath != null && isFiltered(pathFilter, remoteInfo, sourcePath, isChange)) {
        iterator.remove();
      }
    }
  }

  /**
   * Every ancestor prefix is tested with isChange false, and only the full path uses the caller's
   * isChange. One match is enough to filter.
   */
  private boolean isFiltered(PathSpec pathFilter, Ancestor remoteInfo, String path, boolean isChange) {
    for (String prefix : PathUtil.split(path, 1, false)) {
      if (pathFilter.matches(remoteInfo, prefix, false)) {
        return true;
      }
    }
    if (pathFilter.matches(remoteInfo, path, isChange)) {
      return true;
    }
    return false;
  }

  /**
   * FileCollector fills the first three lists; the last list receives every destination key of
   * copyMapping.
   */
  private void collectMoves(Revision fromTree, Revision toTree, HashMap copyMapping, List ignoreFiles, List attributeFiles, List externalsFiles,
      List copyTargets) {
    // Runs a separate passthrough diff over fresh sources of both trees. The sources the mediator
    // later uses are not touched.
    TreeDiff diff = new TreeDiff();
    diff.addSource(wrapTree(fromTree));
    diff.addSource(wrapTree(toTree));
    diff.setFilter(DiffFilter.PASSTHROUGH_FILTER);
    diff.addListener(new FileCollector(this, attributeFiles, ignoreFiles, externalsFiles));
    diff.run();
    copyTargets.addAll(copyMapping.keySet());
  }

  /**
   * Attribute, ignore and copy-target paths go into the first list of the PropertyFilter, and
   * externals paths into the second.
   */
  private DiffFilter combineOperations(List ignoreFiles, List attributeFiles, List externalsFiles, List copyTargets) {
    List destPaths = new ArrayList();
    destPaths.addAll(attributeFiles);
    destPaths.addAll(ignoreFiles);
    destPaths.addAll(copyTargets);
    List externalsPaths = new ArrayList();
    externalsPaths.addAll(externalsFiles);
    return new PropertyFilter(destPaths, externalsPaths);
  }

  /**
   * Walks the changed paths in reverse sorted order. A candidate is skipped when PathUtil.isPrefix
   * relates it to a path already kept, or when path/item does not exist at the effective revision.
   * The workspace session is closed in finally, even if a lookup throws.
   */
  private TreeVisitor buildPathSet(String path, SortedSet paths) {
    TreeVisitor treeSet;

    SVNRepository session = workspace.getRepository();
    try {
      Set targetPaths;

      if (this.target == null) {
        targetPaths = Collections.emptySet();
      } else {
        List pathList = new ArrayList(paths);
        Collections.reverse(pathList);
        targetPaths = new HashSet();

        for (Object candidate : pathList) {
          String item = (String) candidate;
          boolean isNested = false;
          for (Object targetPath : targetPaths) {
            String keptPath = (String) targetPath;
            if (PathUtil.isPrefix(item, keptPath, false)) {
              isNested = true;
              break;
            }
          }
          if (isNested || !pathExists(session, PathUtil.join(path, item), getEffectiveRevision())) {
            continue;
          }
          targetPaths.add(item);
        }
      }
      treeSet = new FixedPathsVisitor(this, targetPaths);
    } finally {
      session.closeSession();
    }
    return treeSet;
  }

  /**
   * For each path in sorted order, removes from the result any entry yielded by
   * PathUtil.split(path, 0, false), then adds the path itself.
   */
  private SortedSet pruneNested(SortedSet others) {
    SortedSet pruned = new TreeSet();
    for (Object other : others) {
      String path = (String) other;
      for (String prefix : PathUtil.split(path, 0, false)) {
        if (pruned.contains(prefix)) {
          pruned.remove(prefix);
        }
      }
      pruned.add(path);
    }
    return pruned;
  }

  /**
   * A null revision stands for an empty tree.
   */
  private TreeSource wrapTree(Revision tree) {
    return tree == null ? TreeSource.EMPTY : new ObjectSource(repo, tree);
  }

  /**
   * Collects the ancestor prefixes of each known copy pair, then runs a non-recursive changed-diff
   * whose RenameCollector fills the tree maps and the best matches. Each queued pair that passes
   * isSimilarEnough is recorded as a copy and a delete. Its parent pair is then queued with its
   * count raised by one, so accepted moves spread upward until a root is reached.
   */
  private void detectMovesLoop(HashMap addCpMap, HashMap deleteCpMap, Revision fromTree, Revision toTree) {
    Set trimmedPathSet = new HashSet();
    Set keySet = new HashSet(addCpMap.keySet());
    for (Object o : keySet) {
      String destPath = (String) o;
      String srcPath = (String) addCpMap.get(destPath);
      for (String prefix : PathUtil.split(destPath, 1, false)) {
        trimmedPathSet.add(prefix);
      }
      for (String prefix : PathUtil.split(srcPath, 1, false)) {
        trimmedPathSet.add(prefix);
      }
    }
    Map oldTrees = new HashMap();
    Map newTrees = new HashMap();
    HashMap groupCounts = new HashMap();
    HashMap bestMatches = new HashMap();
    HashMap bestCounts = new HashMap();
    TreeDiff analyzer = new TreeDiff();
    analyzer.addSource(wrapTree(fromTree));
    analyzer.addSource(wrapTree(toTree));
    analyzer.setFilter(DiffFilter.CHANGED_FILTER);
    analyzer.setRecursive(false);
    analyzer.addListener(
        new RenameCollector(this, trimmedPathSet, oldTrees, newTrees, addCpMap, groupCounts, bestMatches, bestCounts));
    analyzer.run();
    PathQueue queue = new PathQueue(bestMatches);
    while (!queue.isEmpty()) {
      PathPair entry = queue.poll();
      String destPath = entry.first;
      String srcPath = entry.second;
      // Pairs touching the root, or mapping a path to itself, are never recorded as moves.
      if (destPath.length() == 0 || srcPath.length() == 0 || destPath.equals(srcPath)) {
        continue;
      }
      Revision destInfo = (Revision) newTrees.get(destPath);
      Revision srcInfo = (Revision) oldTrees.get(srcPath);
      int itemCount = getCount(destPath, bestCounts);
      AppLogger.requireNonNull(destInfo);
      AppLogger.requireNonNull(srcInfo);
      boolean isSimilar = isSimilarEnough(destPath, srcPath, destInfo, srcInfo, itemCount);
      if (isSimilar) {
        addCpMap.put(destPath, srcPath);
        deleteCpMap.put(destPath, destInfo);
        String destPathParent = PathUtil.parent(destPath);
        String srcPathParent = PathUtil.parent(srcPath);
        // Stops climbing when either parent is the root. For example, accepting "x/a" from "y/a"
        // queues ("x", "y") and raises the count of "x" to 1 or more.
        if (destPathParent.length() > 0 && srcPathParent.length() > 0) {
          queue.add(destPathParent, srcPathParent);
          incrementCount(destPathParent, bestCounts);
        }
      }
    }
  }

  /**
   * A missing key starts from 0, so the first increment stores 1.
   */
  void incrementCount(String key, Map counts) {
    int count = getCount(key, counts);
    counts.put(key, ++count);
  }

  /**
   * Both trees must reach the threshold with the same count.
   */
  private boolean isSimilarEnough(String destPath, String srcPath, Revision destRev, Revision srcRev, int size) {
    return isAboveThreshold(srcRev, size, SIMILARITY_THRESHOLD) && isAboveThreshold(destRev, size, SIMILARITY_THRESHOLD);
  }

  /**
   * Loads the tree's entries and compares the count with entries × threshold. With 10 entries, 7
   * passes and 6 fails; an empty tree passes with any count that is zero or more.
   */
  private boolean isAboveThreshold(Revision tree, int count, double threshold) {
    TreeSnapshot snapshot = new TreeSnapshot();
    snapshot.load(repo, tree, false);
    return count >= snapshot.getEntryCount() * threshold;
  }

  /**
   * Returns 0 for keys never counted.
   */
  Integer getCount(String key, Map counts) {
    Integer count = (Integer) counts.get(key);
    return count == null ? 0 : count;
  }

  /**
   * Builds a DiffResult over the changed entries only. Rename detection runs only when
   * detectRenames is set.
   */
  private DiffResult compareTrees(TreeSource fromSource, TreeSource toSource) {
    TreeDiff oldDelta = new TreeDiff();
    oldDelta.addSource(fromSource);
    oldDelta.addSource(toSource);
    oldDelta.setFilter(DiffFilter.CHANGED_FILTER);
    DiffResult diff = new DiffResult(repo);
    diff.setDiff(oldDelta);
    if (detectRenames) {
      diff.detectRenames();
    }
    return diff;
  }

  /**
   * Wraps the tree so that entries pass through the check runner, starting at the root path "".
   */
  private TreeSource wrapTreeWithFilter(TreeSource tree, TreeVisitor pathSet) {
    TreeWalker runner = createCheckRunner(pathSet);
    return new TreeComparison(tree, runner, "", true);
  }

  /**
   * The filter order is fixed. RenameFilter and CopyFilter share the runner's attribute cache, and
   * CommitWalkerAdapter always runs last. SubmoduleFilter is added only when
   * RepoHelper.hasExecutableFs holds.
   */
  TreeWalker createCheckRunner(TreeVisitor pathSet) {
    // The runner checks entries against the target at the effective revision.
    TreeWalker checkRunner =
        new TreeWalker(repo, workspace, pathSet, FilterFlags.DEFAULT, target, getEffectiveRevision());
    checkRunner.addFilter(new NoopFilter());
    if (RepoHelper.hasExecutableFs(repo)) {
      checkRunner.addFilter(new SubmoduleFilter());
    }
    checkRunner.addFilter(new AttributeFilter(repo));
    if (this.keywordExpansion) {
      checkRunner.addFilter(new IgnoreFilter(repo));
    }
    if (this.eolStyle) {
      checkRunner.addFilter(new SymlinkFilter(repo, workspace, target));
    }
    if (this.propertyFiltering) {
      checkRunner.addFilter(new RenameFilter(repo, checkRunner.getAttributeCache()));
    }
    if (this.externalsHandling) {
      checkRunner.addFilter(new CopyFilter(repo, checkRunner.getAttributeCache(), checkRunner.getPropertyCache()));
    }
    checkRunner.addFilter(new CommitWalkerAdapter(this));
    return checkRunner;
  }

  /**
   * For example, with explicitRevision -1 and baseRevision 42 the result is 42; with
   * explicitRevision 40 it is 40.
   */
  private long getEffectiveRevision() {
    return this.explicitRevision == -1 ? baseRevision : explicitRevision;
  }

  /**
   * Copy handling depends on copySource being set, not on the copyMode flag.
   */
  private boolean isCopy() {
    return copySource != null;
  }

  /**
   * A path that already exists is opened at the given revision; a missing one is added with no
   * copy-from.
   */
  private void openOrAddDir(Set mutablePaths, DeltaEditor editor, String currentPath, long revision, Monitor writer)
      throws SVNException, IOException {
    if (mutablePaths.contains(currentPath)) {
      writer.record(revision, currentPath, true, LogMessage.openDirectory, -1);
      editor.openDir(currentPath, revision);
    } else {
      writer.record(revision, currentPath, true, LogMessage.addDirectory, -1);
      editor.addDir(currentPath, null, -1);
    }
  }

  /**
   * SVNKit's info returns null for a missing path, so this is true only when the entry exists.
   * Authentication failures get their own message naming the path.
   */
  private boolean pathExists(SVNRepository session, String path, long revision) {
    try {
      return session.info(path, revision) != null;
    } catch (SVNAuthenticationException e) {
      throw new AppException("Authentication failed for path '" + path + "'", e);
    } catch (SVNException e) {
      throw AppException.wrap(e);
    }
  }

  /**
   * Runs only after a real commit. It sets svn:author or svn:date only in the AFTER_TRANSACTION
   * modes, and only when the wanted value differs from the one the server recorded. Failures are
   * logged rather than thrown, so a refused property change does not undo the commit that was
   * made.
   */
  private void setRevisionProps(SVNRepository session, SVNCommitInfo info) {
    long newRevision = getNewRevision();
    if (newRevision != -1 && info != null) {
      prepareStateHandler(session, true);
      try {
        String username = getUsername();
        if (username != null && !username.equals(info.getAuthor()) && getAuthorMode() == HookPoint.AFTER_TRANSACTION) {
          session.setRevisionPropertyValue(newRevision, "svn:author", SVNPropertyValue.create(username));
        }
      } catch (SVNException e) {
        AppLogger.get().info(
            "Unable to set svn:author property for revision " + newRevision + ", fix/create " + "pre-revprop-change"
                + " hook to enable revision properties modification");
      }
      try {
        Date date = getCommitDate();
        if (date != null && !date.equals(info.getDate()) && getDateMode() == DateMode.AFTER_TRANSACTION) {
          session.setRevisionPropertyValue(newRevision, "svn:date", SVNPropertyValue.create(SVNDate.formatDate(date)));
        }
      } catch (SVNException e) {
        AppLogger.get().info(
            "Unable to set svn:date property for revision " + newRevision + ", fix/create " + "pre-revprop-change"
                + " hook to enable revision properties modification");
      }
    }
  }
}
