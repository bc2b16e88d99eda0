/*
 * Turns an svn:mergeinfo directory property into Git commits recorded as merged into the current
 * revision. For each merge source under the prefix, it finds the repository entry and uses that
 * entry's CommitLookup to map each revision range to its first and last commits and to every
 * commit in between. It then walks back from the newest range-end commit of each source, stopping
 * at baseId. A walked commit is kept when each entry of its object list, up to the first one the
 * head also lists, is a range commit. Kept commits reachable from another kept commit are dropped,
 * and the rest go into mergedCommits.
 */
package app.svn.commit;

import app.svn.commit.ChangeInfo;
import app.mibelio.core.EditNode;
import app.mibelio.core.RepoHelper;
import app.mibelio.core.MibeLioRepository;
import app.mibelio.core.BranchRef;
import app.mibelio.core.CommitLookup;
import app.mibelio.core.RemoteEntry;
import app.commit.Revision;
import app.commit.SvnUrl;
import app.commit.Ancestor;

import lombok.SneakyThrows;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevSort;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.revwalk.filter.RevFilter;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNMergeRange;
import org.tmatesoft.svn.core.SVNMergeRangeList;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.internal.util.SVNMergeInfoUtil;

public class MergeInfoEditor extends SvnEditorBase {
  /**
   * Set by changeDirProperty from findBaseRevision; collectReachable stops its walk here, so it
   * must be non-null before applyMergeInfo walks.
   */
  private Revision baseId;

  
  public MergeInfoEditor(EditorHandler state, MibeLioRepository context, BranchRef repo, String pathPrefix) {
    super(state, context, repo);
    this.pathPrefix = pathPrefix;
  }

  @Override
  public void addEntry(Ancestor node, String copyFromPath, long copyFromRevision) {
    resetState();
    sourceRevision = null;
    currentNode = findNode(changeInfo, node);
  }

  @Override
  public void openEntry(Ancestor node, long revision) {
    resetState();
    // A source revision is recorded only when the node was neither copied nor replaced, per
    // isMergeable; addEntry always clears it.
    sourceRevision = isMergeable(changeInfo, node) ? revisionFor(node) : null;
    currentNode = findNode(changeInfo, node);
  }

  /**
   * Apply svn:mergeinfo to the new revision
   */
  @Override
  public void changeDirProperty(String name, SVNPropertyValue value) {
    // Only string values of svn:mergeinfo are handled; a null value and all other properties are
    // ignored.
    if (value != null && value.isString() && "svn:mergeinfo".equals(name)) {
      baseId = findBaseRevision();
      
      if (baseId == null) {
        return;
      }
      
      applyMergeInfo(value.getString(), context, branch);
    }
  }
  
  @SneakyThrows
  protected void applyMergeInfo(String value, MibeLioRepository context, BranchRef branch) {
    Map ranges;
    try {
      // Keys are source paths and values are SVNMergeRangeList; text that fails to parse leaves
      // mergedCommits unchanged.
      ranges = SVNMergeInfoUtil.parseMergeInfo(new StringBuffer(value), null);
    } catch (SVNException e) {
      // ignore
      return;
    }
    
    Revision head = findBaseRevision();
    if (head == null) {
      // no base yet
      return;
    }
    
    RevWalk rw = new RevWalk(context.getRepository());
    try {
      RevCommit headCommit = RepoHelper.parseCommitOrFail(rw, head.getId());
      
      Map rangeCommits = new HashMap();
      Map parentCommits = new HashMap();
      Set allCommits = new HashSet();
      List collected = collectMergedCommits(context, branch, ranges, rw, rangeCommits, parentCommits, allCommits);

      List all = new ArrayList();
      collectReachable(rw, collected, all);
      
      List allHead = RepoHelper.listObjectsOf(context, headCommit);
      
      List toAdd = new ArrayList();
      // A commit is kept when every listed object before the first one also listed for the head is
      // among the range commits; an object outside them, met first, rejects the commit.
      for (RevCommit c : (List<RevCommit>) all) {
        
        boolean knownObjectExists = false;
        boolean found = true;
        List objs = RepoHelper.listObjectsOf(context, c);
        for (RevCommit o : (List<RevCommit>) objs) {
          for (RevCommit t : (List<RevCommit>) allHead) {
            if (o.getId().equals(t.getId())) {
              knownObjectExists = true;
              break;
            } 
          }
          if (knownObjectExists) {
            break;
          }
          if (!allCommits.contains(Revision.wrapNonZero(o))) {
            found = false;
            break;
          }
        }
        if (found) {
          toAdd.add(c);
        }
      }

      List filtered = new ArrayList();
      // Only the tips survive: a candidate that is an ancestor of another candidate is dropped.
      filterRedundant(rw, toAdd, filtered);
      
      for (RevCommit c : (List<RevCommit>) filtered) {
        mergedCommits.add(Revision.wrapNonZero(c.toObjectId()));
      }
      
    } finally {
      // Disposed in finally so that an exception from parsing or walking still releases the walk.
      rw.dispose();
    }
  }  
  
  /**
   * A node with no index entry counts as mergeable; a copied or replaced node does not.
   */
  private boolean isMergeable(ChangeInfo info, Ancestor node) {
    boolean mergeable = true;
    EditNode n = info.getNodeIndex().find(node.getPath());
    if (n != null) {
      mergeable = !n.hasCopyFrom() && !n.isReplaced();  
    }
    return mergeable;
  }


  @SneakyThrows
  private void filterRedundant(RevWalk rw, List src, List result) {
    
    // Clears flags left on these commits by the earlier walk before they are walked again.
    for (RevCommit c : (List<RevCommit>) src) {
      c.reset();
    }
    
    // For each candidate c, walks the history of every other candidate o; if c appears there, c is
    // dropped. With candidate A and its descendant B, walking from B reaches A, so only B is kept.
    for (RevCommit c : (List<RevCommit>) src) {
      boolean found = false;
      for (RevCommit o : (List<RevCommit>) src) {
        if (c.equals(o)) {
          continue;
        }
        rw.reset();
        rw.markStart(o);
        rw.setRevFilter(RevFilter.ALL);
        for (Iterator i = rw.iterator(); i.hasNext();) {
          RevCommit mc = (RevCommit) i.next();
          if (c.toObjectId().equals(mc)) {
            found = true;
            break;
          }
          rw.markUninteresting(mc);
        }
      }
      
      if (found) {
        continue;
      }
      
      result.add(c);
    }
  }
  

  /**
   * Walks topologically from every collected commit, excluding baseId and its ancestors, and
   * keeps, in walk order, only the walked commits that were in src; so a range-end commit already
   * behind baseId is left out.
   */
  @SneakyThrows
  private void collectReachable(RevWalk rw, List src, List result) {
    rw.reset();
    rw.setRevFilter(RevFilter.ALL);
    rw.sort(RevSort.TOPO);
    
    for (RevCommit c : (List<RevCommit>) src) {
      c.reset();
      rw.markStart(c);
    }
    rw.markUninteresting(rw.lookupCommit(baseId.getId()));
    
    for (Iterator i = rw.iterator(); i.hasNext();) {
      RevCommit c = (RevCommit) i.next();
      rw.markUninteresting(c);
      if (src.contains(c)) {
        result.add(c);
      }
    }
  }

  private List collectMergedCommits(MibeLioRepository repo, BranchRef repoBranch, Map mergeInfo, RevWalk rw, Map rangeCommitId, Map parentCommitId, Set allCommitIds) {
    List result = new ArrayList();
    
    for (Iterator i = mergeInfo.entrySet().iterator(); i.hasNext();) {
      Map.Entry e = (Map.Entry) i.next();
      
      String path = (String) e.getKey();
      SVNMergeRangeList rl = (SVNMergeRangeList) e.getValue();
      
      collectRangeCommits(repo, repoBranch, rw, rangeCommitId, parentCommitId, result, path, rl, allCommitIds);
    }
    
    return result;
  }

  private void collectRangeCommits(MibeLioRepository context, BranchRef repoBranch, RevWalk rw, Map rangeCommitId, Map parentCommitId, List result, 
      String path, SVNMergeRangeList rl, Set allCommitIds) {
    List headCommits = new ArrayList();
    List fromCommits = new ArrayList();
      
    // A source outside the prefix is skipped. With prefix "proj", the path "/proj/branches/x"
    // passes the check and becomes "/branches/x".
    if (pathPrefix.length() > 0) {
      if (!path.startsWith("/" + pathPrefix)) {
        // external source
        return;
      }
      path = path.substring(pathPrefix.length() + 1);
    }
    
    // The source URL is the remote root URL followed by the path; a source that maps to no remote
    // entry contributes nothing.
    RemoteEntry entry = context.findEntryFor(SvnUrl.fromEncoded(repoBranch.getRemote().getRootUrl().toString() + path), repoBranch.getRemote());
    if (entry == null) {
      return;
    }
    
    CommitLookup lookup = repoBranch.getLookup(entry.getAncestor().getRef());

    long last = -1;
    Revision lastCommit = null;
    
    for (SVNMergeRange mr : rl.getRanges()) {
      long endRevision = mr.getEndRevision();
      // A range's start is exclusive, so revisions from startRevision through endRevision are
      // used; a range with start 4 and end 9 covers 5 to 9.
      long startRevision = mr.getStartRevision() + 1;

      Revision endRevCommit = lookup.findLast(endRevision, startRevision);
      Revision startRevCommit = lookup.findFirst(startRevision, endRevision);

      // Every commit in the range counts, even when the first or last commit cannot be found and
      // the range is skipped below.
      allCommitIds.addAll(lookup.listBetween(startRevision, endRevision));
      
      if (endRevCommit == null || startRevCommit == null) {
        continue;
      }

      fromCommits.add(startRevCommit);
      headCommits.add(endRevCommit);
      
      // Tracks the range with the highest end; with ranges ending at 7 and 12, the commit found
      // for 12 becomes the walk start for this source.
      if (last < endRevision) {
        last = endRevision;
        lastCommit = endRevCommit; 
      }
    }
    
    if (last == -1) {
      return;
    }
    
    RevCommit targetCommit = rw.lookupCommit(lastCommit.getId());
    parentCommitId.put(Revision.wrapNonZero(targetCommit), headCommits);
    rangeCommitId.put(Revision.wrapNonZero(targetCommit), fromCommits);
    
    result.add(targetCommit);
  }  
  

  private final String pathPrefix;
}
