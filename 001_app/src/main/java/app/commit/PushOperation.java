/*
 * Pushes local Git branches and tags to Subversion. Callers configure a push with the setters,
 * addBranch and addTag. doRun then rejects replacing from HEAD, resolves HEAD's tracked remote and
 * layout, and rejects two branches that track one remote branch. Next it resolves branch targets,
 * creates branches without fetched history through SvnCommitPusher, sends the remaining branches
 * through CommitSender, and copies each tag as a new remote branch. Failures either stop the push
 * at once or, without fail-fast, are gathered per ref and reported together. Static helpers walk a
 * ref's commits and diff consecutive trees to report rule-file changes to a RewriteHandler.
 */
package app.commit;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevObject;
import org.eclipse.jgit.revwalk.RevTag;
import org.eclipse.jgit.revwalk.RevWalk;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.io.SVNRepository;

import app.mibelio.core.AppLogger;
import app.mibelio.core.BranchInfo;
import app.mibelio.core.BranchRef;
import app.mibelio.core.CommitAccess;
import app.mibelio.core.MibeLioRepository;
import app.mibelio.core.PushTarget;
import app.mibelio.core.RefFilter;
import app.mibelio.core.SvnRemoteConfig;
import app.mibelio.core.tree.ObjectSource;
import app.mibelio.core.tree.TreeDiff;
import app.mibelio.core.tree.TreeSource;
import app.mibelio.core.tree.TreeWalker;
import app.mibelio.core.config.rules.Entry;
import app.mibelio.core.config.rules.EntryDetail;
import app.mibelio.core.config.rules.RuleFile;
import app.mibelio.core.config.rules.RuleFileType;
import app.mibelio.core.notify.ChangeNotifier;
import app.mibelio.core.send.CommitSender;
import app.mibelio.core.pending.PendingCommits;
import app.mibelio.core.CommitIterator;
import app.mibelio.core.merge.MergeStrategy;
import app.mibelio.errors.AppException;
import app.mibelio.errors.PushException;
import app.mibelio.errors.StopWalkException;

public class PushOperation extends AbstractOperation implements PushTarget
{
  /**
   * Returns true only when the local ref has fetched history, its ancestor's ref equals remoteRef,
   * branch info exists, and the ancestor path exists at the latest Subversion revision (-1). Any
   * earlier check that fails yields false, and Subversion errors are wrapped.
   */
  @SneakyThrows
  public static boolean remoteRefExists(MibeLioRepository repo, RefName localRef, RefName remoteRef)
  {
    CommitAccess lb = repo.forRef(localRef);
    lb.refresh();
    if (lb.isLocalOnly())
      return false;

    Ancestor anc = lb.getAncestor();
    if (anc == null)
      return false;

    if (!anc.getRef().equals(remoteRef))
      return false;

    BranchInfo bi = lb.getBranchInfo();
    if (bi == null)
      return false;

    SVNRepository svn = repo.branchRef(bi).getRepository();
    try
    {
      // The Subversion repository is moved to the branch URL first, so the ancestor path is
      // resolved relative to it.
      svn.setLocation(bi.getSvnUrl().getUrl(), false);
      return svn.info(anc.getPath(), -1L) != null;
    }
    catch (SVNException ex)
    {
      throw AppException.wrap(ex);
    }
  }

  /**
   * The one-element array is handed to CaptureWalkHandler. Whatever it holds when the walk ends
   * normally or through StopWalkException is returned, and null if nothing was set.
   */
  public static Revision resolveCommit(MibeLioRepository repo, RefName ref)
  {
    final Revision[] result = new Revision[] { null };
    try
    {
      pushCommitRange(repo, ref, new CaptureWalkHandler(result));
    }
    catch (StopWalkException ex)
    {
      // stopping the walk early is not an error
    }

    return result[0];
  }

  /**
   * Collects the ref's commits from its iterator and appends the head. Each adjacent pair is then
   * diffed from the later list element's tree (old) to the earlier one's (new), and the change is
   * attributed to the earlier commit. Example: iterator commits c1, c2 and head h give the pairs
   * c2→c1 for c1 and h→c2 for c2, so h is only ever an old side. Nothing happens when TreeWalker
   * is disabled for the repository's Svn options.
   */
  public static void pushCommitRange(MibeLioRepository repo, RefName ref,
      RewriteHandler handler)
  {
    if (!TreeWalker.isEnabledFor(repo.getSvnOptions()))
      return;

    List<RevCommit> commits = new ArrayList<RevCommit>();
    CommitAccess ab = repo.forRef(ref);
    CommitIterator it = ab.commits();
    while (it.hasNext())
    {
      RevCommit rc = it.next();
      commits.add(rc);
    }
    commits.add(ab.getHead());

    for (int i = 0; i < commits.size() - 1; i++)
    {
      RevCommit next = commits.get(i);
      RevCommit prev = commits.get(i + 1);
      Revision from = Revision.wrapNonZero(next.getTree().getId());
      Revision to = prev == null ? null : Revision.wrapNonZero(prev.getTree()
          .getId());
      Revision commitRevision = Revision.wrap(next.getId());
      pushCommitPair(repo, to, from, handler, commitRevision);
    }
  }

  /**
   * Branch and tag queues start empty and dirtyTracker starts null. Refs are queued only through
   * addBranch and addTag.
   */
  public PushOperation(MibeLioRepository repo, SyncListener listener)
  {
    super(repo);
    this.listener = listener;
    branches = new ArrayList();
    tags = new ArrayList();
    branchTargets = new HashMap();
    branchDepths = new HashMap();
    dirtyTracker = null;
  }

  /**
   * The order matters. resolveHeadTracking must set headLayout before checkDuplicateTargets reads
   * it for HEAD, and all checks run before anything is pushed.
   */
  @Override
  protected void doRun(Monitor monitor)
  {
    checkNoHeadReplace();
    resolveHeadTracking();
    checkDuplicateTargets();
    pushRefs(monitor);
  }

  /**
   * Branches are pushed before tags, and both phases share failedRefs. When failFast is off and
   * failures were collected, a single failure is rethrown unchanged and several are combined into
   * one AppException. Every value in failedRefs must be an AppException, or the casts fail.
   */
  @SneakyThrows
  private void pushRefs(Monitor monitor)
  {
    HashMap failedRefs = new HashMap();
    pushPhase(monitor, failedRefs);
    pushTags(monitor, failedRefs);

    if (!failFast && failedRefs.size() > 0)
      if (failedRefs.size() == 1)
      {
        AppException exception = (AppException) firstFailure(failedRefs);
        throw exception;
      }
      else
      {
        StringBuilder builder = new StringBuilder();
        builder.append("Unable to push the following references:\n");
        Map.Entry entry;
        // The update clause appends a newline after each entry. Example: two failures give "Unable
        // to push the following references:\nA : m1\nB : m2\n".
        for (Iterator i = failedRefs.entrySet().iterator(); i.hasNext(); builder
            .append('\n'))
        {
          entry = (Map.Entry) i.next();
          RefName ref = (RefName) entry.getKey();
          AppException exception = (AppException) entry.getValue();
          builder.append(ref);
          builder.append(" : ");
          builder.append(exception.getMessage());
        }

        throw new AppException(builder.toString());
      }
  }

  /**
   * Called only with at least one entry; the check asserts this before the first value is taken.
   */
  private Object firstFailure(HashMap failedRefs)
  {
    Iterator i = failedRefs.values().iterator();
    AppLogger.check(i.hasNext());
    return i.next();
  }

  /**
   * Targets are resolved first because prepareBranch, which new-branch creation uses, reads
   * branchTargets.
   */
  private void pushPhase(Monitor monitor, HashMap failedRefs)
  {
    resolveBranchTargets();
    // pushNewBranches removes each branch it handles, so pushCommits sends only the branches that
    // remain.
    pushNewBranches(monitor);
    pushCommits(monitor, failedRefs);
  }

  /**
   * Tags are tried in order. Under fail-fast a PushException aborts at once. Otherwise it is
   * recorded under the tag when a map is given, then logged, and the remaining tags continue. Any
   * other exception propagates.
   */
  @SneakyThrows
  private void pushTags(Monitor monitor, Map failedTags)
  {
    RefName ref;
    for (Iterator i = tags.iterator(); i.hasNext();)
    {
      ref = (RefName) i.next();
      try
      {
        pushTag(ref, monitor);
      }
      catch (PushException ex)
      {
        if (failFast)
          throw ex;

        if (failedTags != null)
          failedTags.put(ref, ex);

        AppLogger
            .get()
            .warn(
                (new StringBuilder()).append("Unable to push tag ").append(ref)
                .append(": ").append(ex.getMessage()).append(
                    "; continuing with other tags (if any)")
                .toString(), ex);
      }
    }
  }

  /**
   * The remote ref filter's default layout must exist and be a wildcard. The tag's remote location
   * is that layout's child named by the tag's short name. The tag object and the fetched ancestor
   * it points to must both resolve before the message is built and an SvnCommitPusher runs.
   */
  @SneakyThrows
  private void pushTag(RefName tag, Monitor monitor)
  {
    CommitAccess cb;
    BranchInfo bi;
    Ancestor lo;
    Ancestor tagAnc;
    Revision peeledTag;
    cb = repo.forRef(tag);
    cb.refresh();
    bi = cb.getBranchInfo();
    lo = bi.getRefFilter().defaultLayout();
    if (lo == null)
      throw new AppException((new StringBuilder())
          .append("Tags are not supported by repository layout of remote ")
          .append(bi.getLocation()).toString());
    if (!lo.isWildcard())
      throw new AppException((new StringBuilder())
          .append("Tags spec ").append(lo)
          .append(" is not a wildcard, check layout of remote ")
          .append(bi.getLocation()).toString());
    tagAnc = findTagLayout(tag, lo);
    if (tagAnc == null)
      throw new AppException((new StringBuilder())
          .append("Unable to push tag ")
          .append(tag)
          .append(
              ": it points to a commit that contradicts the repository layout")
          .toString());
    peeledTag = repo.peelToObjectId(tag, false);
    if (peeledTag == null)
      throw new AppException((new StringBuilder())
          .append("Unable to resolve tag ").append(tag).toString());
    Ancestor tagSrc = cb.getAncestor();
    if (tagSrc == null)
      throw new AppException((new StringBuilder())
          .append("Unable to push tag ").append(tag)
          .append(": it points to no fetched commit").toString());
    String msg = buildTagMessage(tag, peeledTag, tagSrc.getPath(), cb
        .getRevision());
    // The target must be in branchTargets before prepareBranch runs, because prepareBranch reads
    // it.
    branchTargets.put(tag, new BranchPair(tagAnc, bi.getLocation()));
    SvnCommitPusher commitPusher = prepareBranch(tag);
    // These three settings override the values prepareBranch copied from the operation's options.
    commitPusher.setCommitMessage(msg);
    commitPusher.setSendEnabled(false);
    commitPusher.setCreateBranch(true);
    commitPusher.doRun(monitor);
    return;
  }

  /**
   * An annotated tag's full message is used. A tag that names a commit directly falls back to a
   * generated message; for example, path trunk at revision 42 gives "Added a tag for /trunk:42"
   * and a newline. The RevWalk is disposed in every case.
   */
  @SneakyThrows
  private String buildTagMessage(RefName tag, Revision peeledTag,
      String sourcePath, long sourceRevision)
  {
    String result;
    RevWalk rw = new RevWalk(repo.getRepository());
    try
    {
      // readTagMessage throws IOException without declaring it
      if (false)
        throw (IOException) null;
      result = readTagMessage(tag, peeledTag, rw);
      if (result == null)
        result = (new StringBuilder()).append("Added a tag for /")
            .append(sourcePath).append(":").append(sourceRevision).append("\n")
            .toString();
    }
    catch (IOException ex)
    {
      throw AppException.wrap(ex);
    }
    finally
    {
      rw.dispose();
    }
    return result;
  }

  /**
   * Parses the peeled id. A commit yields null so the caller uses its default message, a tag
   * object yields its full message, and any other object type is rejected.
   */
  @SneakyThrows
  private String readTagMessage(RefName tag, Revision peeledTag, RevWalk rw)
  {
    RevObject to = rw.parseAny(peeledTag.getId());
    if (to.getType() == Constants.OBJ_COMMIT)
      return null;
    if (to.getType() == Constants.OBJ_TAG)
    {
      // parseBody makes sure the tag body is loaded before its message is read.
      rw.parseBody(to);
      AppLogger.check(to instanceof RevTag);
      String fullMessage = ((RevTag) to).getFullMessage();
      return fullMessage;
    }
    AppException apperror;
    apperror = new AppException((new StringBuilder()).append(tag)
        .append(" is neither tag or commit").toString());
    throw apperror;
  }

  /**
   * Maps every queued branch to a BranchPair of layout and remote. HEAD uses the values
   * resolveHeadTracking stored. Any other branch uses the layout of its tracked ref in its
   * configured remote. A missing remote or layout aborts the whole push.
   */
  @SneakyThrows
  private void resolveBranchTargets()
  {
    Ancestor layout = null;
    for (Iterator i = branches.iterator(); i.hasNext();)
    {
      RefName branch = (RefName) i.next();
      SvnRemoteConfig svncfg = repo.getSvnConfig();
      RefName ref = null;
      TransportType bi = null;
      if (branch.equals(RefName.HEAD))
      {
        layout = headLayout;
        bi = headRemote;
      } else
      {
        ref = repo.findRefMapping(branch);
        bi = repo.getMappingInfo(branch);
        if (bi == null)
          throw new AppException("Can't resolve remote for branch " + branch);
        layout = svncfg.getBranch(bi).getRefFilter().layoutFor(ref);
        if (layout == null)
          throw new AppException("Bad layout");
      }
      branchTargets.put(branch, new BranchPair(layout, bi));
    }

  }

  /**
   * Requires a listener. createRemote is allowed only together with createRemoteDirs, and
   * setCreateRemote(true) already turns that on.
   */
  @Override
  protected void check()
  {
    AppLogger.requireNonNull(listener);

    if (createRemote)
      AppLogger.check(createRemoteDirs);
  }

  /**
   * The branch must already have an entry in branchTargets. Options reach the pusher under
   * different setter names; for example, createRemote goes to setMergeAllowed and skipMergeInfo
   * goes to setDryRun. Because keepTags is read before setKeepTags(true) runs, the first pusher
   * prepared gets the configured value and every later one gets true.
   */
  public SvnCommitPusher prepareBranch(RefName branch)
  {
    BranchPair target = (BranchPair) branchTargets.get(branch);
    SvnCommitPusher commitPusher = new SvnCommitPusher(repo, listener);
    commitPusher.setRefName(branch);
    commitPusher.setInteractive(getForceCreate());
    commitPusher.setSourceBranch(target.branch);
    commitPusher.setCreateBranch(createBranch);
    commitPusher.setReplaceExisting(replaceCommit);
    commitPusher.setStartRef(target.start);
    commitPusher.setExcludedCommits(excludedPaths);
    commitPusher.setListener(conflictPolicy);
    commitPusher.setHistoryFetched(keepTags);
    commitPusher.setMergeAllowed(createRemote);
    commitPusher.setSingleCommit(createRemoteDirs);
    commitPusher.setMergeStrategy(commitOrder);
    commitPusher.setDryRun(skipMergeInfo);
    commitPusher.setEditor(propertyRules);
    commitPusher.setFetchDone(getOverwrite());
    commitPusher.setStrictMode(checkLocal);
    commitPusher.setPendingCommits(dirtyTracker);
    setKeepTags(true);
    return commitPusher;
  }

  @Override
  public void run(Monitor monitor)
  {
    super.run(monitor);
  }

  /**
   * Of the options set here, only forceCreate, failFast, skipMergeInfo and checkLocal start true.
   * Commit order and property rules use their defaults, and excluded paths are null.
   */
  @Override
  protected void init()
  {
    setOverwrite(false);
    setForceCreate(true);
    setReplaceCommit(false);
    setKeepTags(false);
    setCreateRemote(false);
    setCommitOrder(MergeStrategy.DEFAULT);
    setFailFast(true);
    setSkipMergeInfo(true);
    setPropertyRules(ChangeNotifier.DEFAULT);
    setExcludedPaths(null);
    setIgnoreLocalCommit(false);
    setCheckLocal(true);
  }

  public void setConflictPolicy(UpdateHandler policy)
  {
    conflictPolicy = policy;
  }

  public void setForceCreate(boolean forceCreate)
  {
    this.forceCreate = forceCreate;
  }

  public void setKeepTags(boolean keepTags)
  {
    this.keepTags = keepTags;
  }

  public void setReplaceCommit(boolean replaceCommit)
  {
    this.replaceCommit = replaceCommit;
  }

  public void setCreateBranch(boolean asBranch)
  {
    createBranch = asBranch;
  }

  public void setCreateRemoteDirs(boolean createRemoteDirs)
  {
    this.createRemoteDirs = createRemoteDirs;
  }

  /**
   * Turning createRemote on also turns createRemoteDirs on, which keeps the rule check enforces.
   * Turning it off leaves createRemoteDirs unchanged.
   */
  public void setCreateRemote(boolean createRemote)
  {
    this.createRemote = createRemote;
    if (createRemote)
      setCreateRemoteDirs(createRemote);
  }

  public void setFailFast(boolean failFast)
  {
    this.failFast = failFast;
  }

  public void setCommitOrder(MergeStrategy commitOrder)
  {
    this.commitOrder = commitOrder;
  }

  public void setSkipMergeInfo(boolean skipMergeInfo)
  {
    this.skipMergeInfo = skipMergeInfo;
  }

  public void setPropertyRules(ChangeNotifier rules)
  {
    propertyRules = rules;
  }

  public void setExcludedPaths(Collection excludedPaths)
  {
    this.excludedPaths = excludedPaths;
  }

  public void setIgnoreLocalCommit(boolean ignoreLocalCommit)
  {
    this.ignoreLocalCommit = ignoreLocalCommit;
  }

  /**
   * Passing true installs a fresh PendingCommits and replaces any earlier one; passing false
   * removes it.
   */
  public void setDirtyTracker(boolean trackDirty)
  {
    dirtyTracker = trackDirty ? new PendingCommits() : null;
  }

  /**
   * Unless local commits are ignored, the tag's object must be found by the object creator, or the
   * tag is rejected as pointing to a local commit. Adding the same tag twice queues it twice.
   */
  public void addTag(RefName tag) throws AppException
  {
    if (!ignoreLocalCommit)
    {
      Revision tagRev = repo.getObjectIdOrFail(tag);
      if (repo.getObjectCreator().find(tagRev) == null)
        throw new AppException("Cannot push tag " + tag +
            ": it points to a local commit");
    }
    tags.add(tag);
  }

  /**
   * HEAD is accepted without a mapping check, but any other branch needs an Svn mapping. A branch
   * added twice is later rejected by checkDuplicateTargets, because both entries track the same
   * ref.
   */
  public void addBranch(RefName branch) throws AppException
  {
    if (!branch.equals(RefName.HEAD) && !repo.hasSvnMapping(branch))
      throw new AppException("Branch '" + branch +
          "' has not been configured yet.");
    else
      branches.add(branch);
  }

  /**
   * Depths are keyed by branch and handed unchanged to CommitSender.
   */
  public void setBranchDepth(RefName branch, int depth)
  {
    branchDepths.put(branch, depth);
  }

  public void setOverwrite(boolean overwrite)
  {
    this.overwrite = overwrite;
  }

  public boolean getForceCreate()
  {
    return forceCreate;
  }

  public boolean getOverwrite()
  {
    return overwrite;
  }

  public void setCheckLocal(boolean checkLocal)
  {
    this.checkLocal = checkLocal;
  }

  private Ancestor findTagLayout(RefName tag, Ancestor tagStub)
  {
    return tagStub.childOf(tag.shortName());
  }

  /**
   * A branch whose refresh returns more than 0 is left for pushCommits. Every other branch is
   * created when forceCreate is on or its remote path is missing, and it is then removed. Removal
   * goes through the iterator so the list can change during the loop.
   */
  private void pushNewBranches(Monitor monitor)
  {
    for (Iterator i = branches.iterator(); i.hasNext();)
    {
      RefName ref = (RefName) i.next();
      if (repo.forRef(ref).refresh() > 0)
      {
        continue;
      }

      if (getForceCreate() || !remoteBranchExists(ref))
      {
        SvnCommitPusher syncOperation = prepareBranch(ref);
        // For this creation, replaceCommit replaces the createBranch flag that prepareBranch set.
        syncOperation.setCreateBranch(replaceCommit);
        syncOperation.run(monitor);
      }

      i.remove();
    }
  }

  /**
   * Resolves the branch's remote section and layout path, then asks Subversion for the node kind
   * at the latest revision. Any kind other than NONE counts as existing.
   */
  @SneakyThrows
  private boolean remoteBranchExists(RefName branch)
  {
    TransportType info;
    BranchInfo bi;
    BranchRef br;
    String path;
    SVNRepository svn;

    info = repo.getMappingInfo(branch);
    if (info == null)
      throw new AppException((new StringBuilder())
          .append("Unable to push ").append(branch)
          .append(": unable to resolve its remote section").toString());
    bi = repo.getSvnConfig().getBranch(info);
    br = repo.branchRef(bi);
    path = resolveRemotePath(branch, bi);

    svn = br.getRepository();
    try
    {
      SVNNodeKind nodeKind = svn.checkPath(path, -1L);
      return nodeKind != null && nodeKind != SVNNodeKind.NONE;
    }
    catch (SVNException svnException)
    {
      throw AppException.wrap(svnException);
    }
  }

  /**
   * Looks up the ref the branch tracks and that ref's layout in the remote's filter. If no layout
   * exists, the tracked branch does not fit the layout and the push fails.
   */
  private String resolveRemotePath(RefName branch, BranchInfo bi)
      throws AppException
  {
    RefFilter filter = bi.getRefFilter();
    RefName trackedBranch = repo.findRefMapping(branch);
    Ancestor anc = filter.layoutFor(trackedBranch);
    if (anc == null)
      throw new AppException(
          (new StringBuilder())
              .append("Unable to push ")
              .append(branch)
              .append(
                  ": its tracked branch ")
              .append(trackedBranch)
              .append(
                  " contradicts the layout")
              .toString());
    else
      return anc.getPath();
  }

  private void pushCommits(Monitor monitor, Map failedRefs)
  {
    // The sender gets this operation as its PushTarget, together with fail-fast, createRemote and
    // the shared failure map.
    CommitSender commitSender = new CommitSender(repo, branches, branchDepths);
    commitSender.setIgnoreLocalCommit(ignoreLocalCommit);
    commitSender.send(this, failFast, createRemote, monitor, failedRefs);
  }

  /**
   * HEAD may be pushed only as an ordinary update, never with replaceCommit or createBranch on.
   */
  @SneakyThrows
  private void checkNoHeadReplace()
  {
    if ((replaceCommit || createBranch) && branches.contains(RefName.HEAD))
      throw new AppException(
          "Replacing existing commit with HEAD or creating branch from HEAD is not allowed");
    else
      return;
  }

  /**
   * For a queued HEAD, stores its remote location and fetched ancestor for resolveBranchTargets
   * and checkDuplicateTargets. A HEAD with only local commits, or without branch info, cannot be
   * pushed.
   */
  @SneakyThrows
  private void resolveHeadTracking()
  {
    if (branches.contains(RefName.HEAD))
    {
      CommitAccess cb = repo.forRef(RefName.HEAD);
      cb.refresh();
      BranchInfo bi = cb.getBranchInfo();
      if (cb.isLocalOnly() || bi == null)
      {
        throw new AppException(
            "Cannot derive tracking branch for HEAD from the history");
      } else
      {
        headRemote = bi.getLocation();
        headLayout = cb.getAncestor();
        return;
      }
    } else
    {
      return;
    }
  }

  /**
   * Builds a map from tracked ref to local branch. A branch with no tracked ref aborts the push,
   * and so does a second branch tracking a ref already used. Example: with main and topic both
   * tracking trunk, the push fails at topic and names main as the other branch.
   */
  @SneakyThrows
  private void checkDuplicateTargets()
  {
    Map used = new HashMap();
    for (Iterator iterator = branches.iterator(); iterator.hasNext();)
    {
      RefName branch = (RefName) iterator.next();
      RefName ref = null;
      if (!branch.equals(RefName.HEAD))
        ref = repo.findRefMapping(branch);
      else
        ref = headLayout.getRef();
      if (ref == null)
        throw new AppException(
            (new StringBuilder())
                .append("Cannot push branch ")
                .append(branch)
                .append(
                    " that doesn't track any remote branch")
                .toString());
      RefName duplicateBranch = (RefName) used.get(ref);
      if (duplicateBranch != null)
        throw new AppException(
            (new StringBuilder())
                .append("Pushing of two local branches ")
                .append(branch)
                .append(" and ")
                .append(duplicateBranch)
                .append(
                    " that track the same remote branch ")
                .append(ref)
                .append(" is not allowed in a single push operation")
                .toString());
      used.put(ref, branch);
    }

  }

  private BranchInfo resolveBranchLayout(RefName branch)
  {
    CommitAccess storage = repo.forRef(branch);
    storage.refresh();
    if (storage.isLocalOnly())
      return null;
    else
      return storage.getBranchInfo();
  }

  /**
   * Diffs the old tree against the new one, treating a null id as an empty tree.
   * AttributesIgnoreVisitor reports the changes for commitRevision to the handler. IOException and
   * SVNException are wrapped in AppException.
   */
  @SneakyThrows
  private static void pushCommitPair(MibeLioRepository repo, Revision old,
      Revision next, RewriteHandler handler, Revision commitRevision)
  {
    TreeDiff treeDiff = new TreeDiff();
    TreeSource treeSourceOld = old != null ? new ObjectSource(repo, old)
        : TreeSource.EMPTY;
    treeDiff.addSource(treeSourceOld);
    TreeSource treeSourceNew = next != null ? new ObjectSource(repo, next)
        : TreeSource.EMPTY;
    treeDiff.addSource(treeSourceNew);
    treeDiff.setFilter(DiffFilter.PASSTHROUGH_FILTER);
    AttributesIgnoreVisitor visitor = new AttributesIgnoreVisitor(repo,
        handler, commitRevision);
    treeDiff.addListener(visitor);

    try
    {
      // run throws IOException without declaring it
      if (false)
        throw (IOException) null;
      treeDiff.run();
    }
    catch (IOException e)
    {
      throw AppException.wrap(e);
    }
    catch (SVNException e)
    {
      throw AppException.wrap(e);
    }
  }

  /**
   * A null rule file counts as empty. Both item lists are filtered for the layout kind, and the
   * handler is called only when the filtered lists differ. It then receives both the original
   * files and the filtered items.
   */
  static void diffCommitLayouts(RuleFileType layoutId, RuleFile oldEntries,
      RuleFile newEntries, RewriteHandler handler, Revision commitRevision)
  {
    AppLogger.requireNonNull(handler);
    List oldItems = oldEntries != null ? oldEntries.items()
        : Collections.emptyList();
    List newItems = newEntries != null ? newEntries.items()
        : Collections.emptyList();
    oldItems = filterEntries(layoutId, oldItems);
    newItems = filterEntries(layoutId, newItems);
    if (!sameEntries(oldItems, newItems))
      handler.rewrite(commitRevision, layoutId, oldEntries, newEntries, oldItems,
          newItems);
  }

  /**
   * The lists are equal only when their sizes match and the entries match pairwise by position
   * through sameAs, so a reordering counts as a change.
   */
  private static boolean sameEntries(List oldItems, List newItems)
  {
    if (oldItems.size() != newItems.size())
      return false;
    int size = oldItems.size();
    for (int i = 0; i < size; i++)
    {
      Entry oldEntry = (Entry) oldItems.get(i);
      Entry newEntry = (Entry) newItems.get(i);
      if (!oldEntry.sameAs(newEntry))
        return false;
    }
    return true;
  }

  /**
   * Drops entries without a detail. The switch on the kind's mapped ordinal then drops created
   * entries in case 1 and deleted entries in case 2, and keeps all entries in any other case. The
   * input list is left unchanged.
   */
  private static List filterEntries(RuleFileType kind, List oldItems)
  {
    List result = new ArrayList();
    Iterator iterator = oldItems.iterator();
    while (iterator.hasNext())
    {
      Entry entry = (Entry) iterator.next();
      EntryDetail detail = entry.detail();
      if (detail == null)
        continue;
      boolean skipEntry;
      switch (AttributeSwitchMap.TYPE_ORDINALS[kind.ordinal()])
      {
      default:
        skipEntry = false;
        break;

      case 1:
        skipEntry = detail.isCreated();
        break;

      case 2:
        skipEntry = detail.isDeleted();
        break;
      }
      if (!skipEntry)
        result.add(entry);
    }
    return result;
  }

  private final List branches;
  private final List tags;
  /**
   * Maps a branch or tag to its BranchPair. It is filled by resolveBranchTargets and pushTag and
   * read by prepareBranch.
   */
  private final Map branchTargets;
  private final Map branchDepths;
  private final SyncListener listener;
  private UpdateHandler conflictPolicy;
  private boolean forceCreate;
  private boolean replaceCommit;
  private boolean createBranch;
  private boolean keepTags;
  private boolean createRemoteDirs;
  private boolean createRemote;
  /**
   * Set by resolveHeadTracking, and only when HEAD is queued.
   */
  private Ancestor headLayout;
  private TransportType headRemote;
  private Collection excludedPaths;
  private boolean failFast;
  private boolean skipMergeInfo;
  private ChangeNotifier propertyRules;
  private MergeStrategy commitOrder;
  private boolean ignoreLocalCommit;
  private boolean checkLocal;
  /**
   * Null unless setDirtyTracker(true) was called; it is passed to every pusher prepared.
   */
  private PendingCommits dirtyTracker;
  private boolean overwrite;
}
