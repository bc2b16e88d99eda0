/*
 * Builds one Git commit per branch and SVN revision and moves the Git refs to match. openEntry or
 * addEntry selects the branch and forwards the call to the delegate SinkEditor, which later
 * supplies base, ancestor and parent candidates. finishEdit completes the EditorHandler and calls
 * commitBranch. commitBranch picks parents through the UpdateMode, then reuses a commit the
 * RecordObserver already holds, writes a new commit, or falls back to the single parent when the
 * tree is unchanged and the ChangeFilter does not accept. It then updates refs, optional tags, the
 * CommitLookup and the listeners. setEntry must run before an entry is opened, since options
 * supplies the revision, author and message.
 */
package app.svn.commit;

import app.mibelio.core.AppLogger;
import app.mibelio.core.EditNode;
import app.mibelio.core.MibeLioRepository;
import app.mibelio.core.BranchRef;
import app.mibelio.core.BlobRecord;
import app.svn.commit.ChangeInfo;
import app.mibelio.core.CommitLookup;
import app.svn.commit.RecordObserver;
import app.mibelio.core.TreeFactory;
import app.mibelio.core.ConversionListener;
import app.mibelio.core.submodule.SubmoduleState;
import app.commit.Ancestor;
import app.commit.RefName;
import app.commit.RefUpdateOp;
import app.commit.RefUpdater;
import app.commit.ReposSession;
import app.commit.Revision;
import app.commit.SvnUrl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.TagBuilder;
import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNPropertyValue;

public class CommitEditor extends AbstractEditor implements ContentCallback, NodeEditor {
  public CommitEditor(EditorHandler state, MibeLioRepository context, BranchRef repo,
      boolean compatibleParentSearching, String pathPrefix, boolean enableTags, 
      ReposSession session) {
    // compatibleParentSearching=true selects UpdateMode.FULL with a HeadEditor. false selects
    // UpdateMode.INCREMENTAL with a MergeInfoEditor.
    this(state, context, repo, compatibleParentSearching ? UpdateMode.FULL : UpdateMode.INCREMENTAL,
        compatibleParentSearching ? (SinkEditor) new HeadEditor(state, context, repo, pathPrefix) : new MergeInfoEditor(state, context, repo, pathPrefix),
        enableTags, session);
  }
  
  /**
   * preloadedCommits starts null, so parents come from the delegate until setPreloadedCommits or
   * setMergeCallback supplies some.
   */
  public CommitEditor(EditorHandler state, MibeLioRepository context, BranchRef repo, UpdateMode mode, SinkEditor delegateEditor, boolean enableTags, ReposSession session) {
    this.context = context;
    this.repo = repo;
    this.syncState = state;
    this.mode = mode;
    this.delegateEditor = delegateEditor;
    this.createTags = enableTags;
    this.fileCounter = session;
    
    this.refUpdater = RefUpdater.DEFAULT_UPDATER;
    this.lastRevision = -1;
    this.treeFactory = TreeFactory.DEFAULT_FACTORY;
    this.commitFilter = ChangeFilter.ACCEPT_ALL;
    this.revisionMapper = RecordObserver.NONE;
 }
  
  /**
   * Null after an entry is opened until commitBranch records a commit, and still null when a
   * revision yields neither a new commit nor a parent to fall back on.
   */
  public Revision getResult() {
    return lastCommit;
  }
  
  public void setMode(UpdateMode mode) {
    this.mode = mode;
  }
  
  public UpdateMode getMode() {
    return mode; 
  }

  public void setFirst(boolean first) {
    syncState.setEnabled(first);
  }
  
  /**
   * These replace the delegate's parent candidates only for the revision equal to lastRevision;
   * see collectParentIds.
   */
  public void setPreloadedCommits(Collection commits) {
    preloadedCommits = commits;
  }
  
  public void setLastRevision(long rev) {
    lastRevision = rev;
  }

  public void setEntry(ChangeInfo info) {
    delegateEditor.setChangeInfo(info);
    options = info;
  }
  
  public void setTreeFactory(TreeFactory factory) {
    treeFactory = factory;
  }
  
  public void setChangeFilter(ChangeFilter filter) {
    this.commitFilter = filter;
  }
  
  public void setRecordObserver(RecordObserver mapper) {
    this.revisionMapper = mapper;
  }
  
  @Override
  public void targetRevision(long revision) {
    // nothing here
  }

  /**
   * When a nested ContentCallback is set, ref deletions and head updates go to it instead;
   * otherwise the ref is changed directly and the repository is notified.
   */
  public void deleteRef(MibeLioRepository c, RefName name) {
    if (nestedEditor != null) {
      nestedEditor.deleteRef(c, name);
    } else {
      RefUpdateOp.deleteRef(c, name);
      
      c.onRefEmitted(name);
    }
  }

  public void emitHeadCommit(MibeLioRepository c, RefName name, Revision r, boolean createRef) {
    if (nestedEditor != null) {
      nestedEditor.emitHeadCommit(c, name, r, createRef);
    } else {
      RefUpdateOp.updateRefTo(c, name, r, createRef);
      
      c.onHeadEmitted();
    }
  }
  
  @Override
  public void addEntry(Ancestor newBranch, String copyFromPath, long copyFromRevision) {
    delegateEditor.addEntry(newBranch, copyFromPath, copyFromRevision);
  
    this.currentBranch = newBranch;
    logFetching();
    // Cleared so that getResult reports nothing until this entry's commitBranch runs.
    lastCommit = null;
  }

  @Override
  public void deleteBranch(Ancestor branch) {
    // Outside compatibility mode, the branch's commit from just before the deleting revision keeps
    // a ref named by the TreeFactory; for example, deleting at revision 50 looks up the commit at
    // 49. The branch ref itself is deleted either way.
    if (!context.isCompatibilityMode()) {
      long rev = options.getRevision();
      
      CommitLookup lookup = repo.getLookup(branch.getRef());
      Revision base = lookup.findAt(rev - 1);
      if (base != null) {
        long refRev = lookup.findRevision(rev - 1, 1);
        
        RefName ref = treeFactory.createRefName(repo.getRemote().getLayout(), branch, refRev);
        emitHeadCommit(context, ref, base, true);
      }
    }
    
    deleteRef(context, branch.getRef());
  }

  @Override
  public SVNCommitInfo closeEdit() {
    // nothing here
    return null;
  }

  @Override
  public void changeDirProperty(String name, SVNPropertyValue value) {
    delegateEditor.changeDirProperty(name, value);
  }  
  
  @Override
  public void openEntry(Ancestor branch, long rev) {
    delegateEditor.openEntry(branch, rev);
  
    this.currentBranch = branch;
    logFetching();
    lastCommit = null;
  }

  @Override
  public void finishEdit() {
    // The end of a fetch, with no node open, has nothing to commit.
    if (currentBranch == null) {
      return;
    }
    delegateEditor.finishEdit();
    
    syncState.complete();
    
    // A null tree from the handler makes commitBranch compute one from SubmoduleState instead.
    commitBranch(syncState.getTree());
  }

  public void setContentCallback(ContentCallback nestedEditor) {
    this.nestedEditor = nestedEditor;
  }
  
  public void setDeltaHandler(RefUpdater updater) {
    this.refUpdater = updater;
  }

  /**
   * Captures only preloadedCommits and lastRevision; restoreState puts both back together.
   */
  public SavedState saveState() {
    return new SavedState(preloadedCommits, lastRevision);
  }

  public void restoreState(SavedState state) {
    preloadedCommits = state.preloadedCommits;
    lastRevision = state.lastRevision;
  }

  /**
   * The callback's commit becomes the parent of the commit for the current revision.
   */
  public void setMergeCallback(MergeCallback callback) {
    preloadedCommits = Collections.singletonList(callback.getBase());
    // Requires setEntry first: lastRevision becomes the current revision, so collectParentIds uses
    // this one commit as the whole parent list.
    lastRevision = options.getRevision();
  }

  public void setListener(ConversionListener listener) {
    this.listener = listener;
  }

  private void commitBranch(Revision lastObject) {
    Revision newTree;
    if (lastObject != null) {
      newTree = lastObject;
    } else {
      newTree = new SubmoduleState().computeTree(context); 
    }
    
    // skipCommit is true if newTree is the same as the tree of the only parent
    
    List toMerge = context.isFresh(repo.getKey()) ? Collections.EMPTY_LIST : collectParentIds(options.getRevision());
    
    boolean isTag = isTag(repo, currentBranch);
    
    // Only a single parent can start a skip: one parent whose tree equals newTree sets skipCommit
    // true, while zero or two parents always leave it false.
    boolean skipCommit = toMerge.size() == 1 && newTree.equals(
        context.treeOf((Revision) toMerge.get(0)));
    
    boolean partialMerge = shouldRecordMerge(currentBranch, options, toMerge, newTree, skipCommit);
 
    // A filter that accepts cancels the skip, so a commit is written even though the tree did not
    // change.
    skipCommit = skipCommit && !commitFilter.accept(context, repo, currentBranch, options, toMerge, isTag, partialMerge);
    
    // A non-null result from the observer for this branch and revision is reused and takes
    // precedence over both writing and skipping.
    Revision reuseCommit = revisionMapper == null ? null :
      revisionMapper.lookup(currentBranch, options.getRevision());
    
    boolean doCommit;
    
    if (reuseCommit != null) {
      lastCommit = reuseCommit;
      
      String rootPath = currentBranch.getPath();
      SvnUrl remoteUrl = options.getUrlResolver().resolve(rootPath, false);
      // This local BlobRecord hides the context field, hence this.context on the next line.
      BlobRecord context = new BlobRecord(remoteUrl, options.getRevision(), options.getDate());
      this.context.getObjectCreator().record(lastCommit, context);
      
      doCommit = true;
    } else if (!skipCommit) {
      CommitBuilder commit = new CommitBuilder();
      commit.setTreeId(Revision.unwrap(newTree));
      commit.setAuthor(options.getAuthor());
      commit.setCommitter(options.getAuthor());
      
      // Parent order follows toMerge exactly as the UpdateMode returned it.
      ObjectId[] parentObjectIds = new ObjectId[toMerge.size()];
      for (int i = 0; i < parentObjectIds.length; i++) {
        parentObjectIds[i] = ((Revision) toMerge.get(i)).getId();
      }
      commit.setParentIds(parentObjectIds);
      
      String rootPath = currentBranch.getPath();
      
      SvnUrl remoteUrl = options.getUrlResolver().resolve(rootPath, false);
      BlobRecord context = new BlobRecord(remoteUrl, options.getRevision(), options.getDate());
      
      lastCommit = this.context.getObjectCreator().insertCommit(commit, options.getMessage(), context);
      
      doCommit = true;
    } else if (toMerge.size() > 0) {
      lastCommit = (Revision) toMerge.get(0);
      doCommit = true;
    } else {
      // No commit and no parent: nothing is emitted or recorded for this revision.
      lastCommit = null;
      doCommit = false;
    }
    
    if (doCommit) {
      AppLogger.get().info("fetched: hash = " + lastCommit + ", branch = " + currentBranch.getRef() + ", revision = " + options.getRevision());

      CommitLookup lookup = repo.getLookup(currentBranch.getRef());
      // A reused commit is checked against its own stored parents, not the freshly selected ones.
      emitMissingParent(currentBranch, lookup, options.getRevision(), reuseCommit == null ? toMerge : parentsOf(reuseCommit));
  
      emitHeadCommit(context, currentBranch.getRef(), lastCommit, true);

      if (createTags && isTag) {  
        Revision taggedCommit = createTag(lastCommit, partialMerge, !skipCommit, toMerge);
        RefName tag = tagRefName(repo, currentBranch);
        
        emitHeadCommit(context, tag, taggedCommit, true);
      }
      
      refUpdater.update(lastCommit, currentBranch, options.getRevision());
      
      // For a fresh repository the lookup is cleared, so only this revision's commit is recorded
      // afterwards.
      if (context.isFresh(repo.getKey())) {
        lookup.clear();
      }
      lookup.put(lastCommit, options.getRevision());
      listener.onFetched(currentBranch, options.getRevision(), lastCommit);
      
      if (revisionMapper != null) {
        revisionMapper.remember(lastCommit, currentBranch, options.getRevision());
      }
    }
      
    // Reset so that a later finishEdit without a new openEntry or addEntry returns early.
    currentBranch = null;
  }

  private Revision createTag(Revision lastCommit, boolean partialMerge, 
      boolean createCommit, List toMerge) {
    Revision taggedCommit = selectTagTarget(lastCommit, partialMerge, createCommit, toMerge);
  
    TagBuilder tb = new TagBuilder();
    tb.setMessage(options.getMessage());
    tb.setObjectId(taggedCommit.getId(), Constants.OBJ_COMMIT);
    tb.setTagger(options.getAuthor());
    tb.setTag(currentBranch.getRef().getName());
    
    return context.writeTag(tb);
  }

  private Revision selectTagTarget(Revision lastCommit, boolean partialMerge,
      boolean createCommit, List toMerge) {
    // partialMerge is true only when the tree matched a single parent, so toMerge then holds
    // exactly one commit. If the filter forced a commit anyway, the tag points at that parent
    // instead of the new commit.
    if (!partialMerge) {
      return lastCommit;
    } else {
      if (!createCommit) {
        // no new commit, tag the current tip
        return lastCommit;
      } else {
        // tag the single parent
        AppLogger.checkEquals(1, toMerge.size());
        return (Revision) toMerge.get(0);
      }
    }
  }

  private boolean shouldRecordMerge(Ancestor branch, ChangeInfo options,
      List toMerge, Revision commitId, boolean skipCommit) {
    boolean partialMerge;
    EditNode n = options.getNodeIndex().find(branch.getPath());
    // Only a copied or replaced directory at the branch path can be a partial merge, and only when
    // its tree matched its single parent.
    if (n != null && n.isDirectory() && (n.hasCopyFrom() || n.isReplaced())) {
      partialMerge = skipCommit;
    } else {
      partialMerge = false;
    }
    return partialMerge;
  }

  private void emitMissingParent(Ancestor branch, CommitLookup lookup, long rev, List toMerge) {
    // Looks up the branch's recorded revision for rev - 1; -1, or no commit stored there, means
    // there is no earlier head to keep.
    long previousRev = lookup.findRevision(rev - 1, 0);
    if (previousRev == -1) {
      return;
    }
    
    Revision previousHead = lookup.findAt(previousRev);
    if (previousHead == null) {
      return;
    }
    
    // check whether previousHead is one of the parents
    boolean found = false;
    for (Revision o : (List<Revision>) toMerge) {
      if (o.equals(previousHead)) {
        found = true;
      }
    }
    // An earlier head that is not among the new commit's parents gets its own TreeFactory-named
    // ref, emitted with createRef false.
    if (found) {
      return;
    }
  
    RefName prevBranch = treeFactory.createRefName(repo.getRemote().getLayout(), branch, previousRev);
    emitHeadCommit(context, prevBranch, previousHead, false);
  }


  /**
   * The parents a reused commit already has.
   */
  private List parentsOf(Revision commit) {
    List parents = new ArrayList();
    for (org.eclipse.jgit.revwalk.RevCommit parent : context.getCommit(commit).getParents()) {
      parents.add(Revision.wrap(parent.getId()));
    }
    return parents;
  }

  private List collectParentIds(long revision) {
    Revision base = delegateEditor.getBase();
    Revision ancestor = delegateEditor.getAncestor();
  
    List parents;
    // Preloaded commits are used only when they were set for this exact revision, and they are
    // copied into a fresh list before the mode selects from it.
    if (preloadedCommits == null || lastRevision != revision) {
      parents = delegateEditor.getParents();
    } else {
      parents = new ArrayList();
      parents.addAll(preloadedCommits);
    }
    
    return mode.selectParents(base, ancestor, parents);
  }
  
  private void logFetching() {
    AppLogger.get().debug("fetching: branch = " + currentBranch.getRef() + ", revision = " + options.getRevision() + ", receivedFileCount=" + fileCounter.getReceivedFileCount());
  }

  private static RefName tagRefName(BranchRef repo, Ancestor b) {
    // Called only when isTag is true, so the tags root is non-null here.
    return RefName.ofTag(AppLogger.requireNonNull(AppLogger.requireNonNull(repo.getRemote().getLayout().getTagsRoot()).relativize(b.getPath())));
  }
  
  private static boolean isTag(BranchRef repo, Ancestor b) {
    Ancestor tagsRoot = repo.getRemote().getLayout().getTagsRoot();
    // A branch is a tag only when the layout has a tags root that contains its path; a null root
    // means no branch is a tag.
    return tagsRoot != null && tagsRoot.contains(b.getPath());
  }
  
  private final MibeLioRepository context;
  private final BranchRef repo;
  
  private final EditorHandler syncState;
  
  private Revision lastCommit;

  private UpdateMode mode;
  private ChangeInfo options;
  private Ancestor currentBranch;
  
  private final SinkEditor delegateEditor;
  private final boolean createTags;
  private final ReposSession fileCounter;
  private RefUpdater refUpdater;
  private Collection preloadedCommits;
  private long lastRevision;
  /**
   * When set, deleteRef and emitHeadCommit hand their work to this callback.
   */
  private ContentCallback nestedEditor;

  private TreeFactory treeFactory;
  
  private ChangeFilter commitFilter;
  
  /**
   * May be null, in which case commitBranch skips both lookup and remember.
   */
  private RecordObserver revisionMapper;

  private ConversionListener listener = ConversionListener.DEFAULT;
}
