/*
 * Wraps a DeltaEditor and passes calls on only when its PathSpec policy is not empty and, for
 * calls that carry a path, when the subclass's accept approves that path. Branch, root, directory
 * and file opens or adds that are held back call policy.enter(). Deletes are dropped without
 * touching the policy. When the policy is empty, closeDir, closeFile and closeEdit call
 * policy.leave() instead of passing on, and property and text-delta calls are dropped.
 * targetRevision, absentDir, absentFile, abortEdit and finishEdit always reach the delegate.
 */
package app.svn.commit;

import app.commit.Ancestor;

import java.io.OutputStream;

import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;

public abstract class FilteringEditor implements DeltaEditor {
  private final DeltaEditor delegate;
  private PathSpec policy;
  
  public FilteringEditor(DeltaEditor editor) {
    this.delegate = editor;
    this.policy = PathSpec.EMPTY;
  }
  
  public void setPolicy(PathSpec s) {
    this.policy = s;
  }
  
  /**
   * Subclasses decide per path; branches, the root and directories are passed with file false, and
   * files with true.
   */
  protected abstract boolean accept(String path, boolean file);

  public void addEntry(Ancestor branch, String copyFromPath, long rev) {
    if (policy.isEmpty() || !accept(branch.getPath(), false)) {
      policy.enter();
      return;
    }
    delegate.addEntry(branch, copyFromPath, rev);
  }

  public void openEntry(Ancestor branch, long rev) {
    if (policy.isEmpty() || !accept(branch.getPath(), false)) {
      policy.enter();
      return;
    }
    delegate.openEntry(branch, rev);
  }

  public void deleteBranch(Ancestor branch) {
    // A held-back delete calls neither enter nor leave, since no close follows a delete.
    if (policy.isEmpty() || !accept(branch.getPath(), false)) {
      return;
    }
    
    delegate.deleteBranch(branch);
  }

  public void finishEdit() {
    if (policy.isEmpty()) {
      policy.leave();
    }
    // finishEdit reaches the delegate in every case; only the leave call depends on the policy.
    delegate.finishEdit();
  }

  public void targetRevision(long revision) {
    delegate.targetRevision(revision);
  }

  public void openRoot(long revision) {
    if (policy.isEmpty() || !accept("", false)) {
      policy.enter();
      return;
    }
    delegate.openRoot(revision);
  }
  
  public void deleteEntry(String path, long revision) {
    if (policy.isEmpty() || !accept(path, false)) {
      return;
    }
    delegate.deleteEntry(path, revision);  
  }

  /**
   * Absent nodes skip both the policy and accept checks.
   */
  public void absentDir(String path) {
    delegate.absentDir(path);
  }

  public void absentFile(String path) {
    delegate.absentFile(path);
  }

  public void addDir(String path, String copyFromPath, long copyFromRevision) {
    if (policy.isEmpty() || !accept(path, false)) {
      policy.enter();
      return;
    }
    delegate.addDir(path, copyFromPath, copyFromRevision);
  }

  public void openDir(String path, long revision) {
    if (policy.isEmpty() || !accept(path, false)) {
      policy.enter();
      return;
    }
    delegate.openDir(path, revision);
  }

  public void changeDirProperty(String name, SVNPropertyValue value) {
    if (policy.isEmpty()) {
      return;
    }
    delegate.changeDirProperty(name, value);
  }

  public void closeDir() {
    if (policy.isEmpty()) {
      policy.leave();
      return;
    }
    delegate.closeDir();
  }

  public void addFile(String path, String copyFromPath, long copyFromRevision) {
    if (policy.isEmpty() || !accept(path, true)) {
      policy.enter();
      return;
    }
    delegate.addFile(path, copyFromPath, copyFromRevision);
  }

  public void openFile(String path, long revision) {
    if (policy.isEmpty() || !accept(path, true)) {
      policy.enter();
      return;
    }
    delegate.openFile(path, revision);
  }

  public void changeFileProperty(String path, String name, SVNPropertyValue value) {
    if (policy.isEmpty()) {
      return;
    }
    delegate.changeFileProperty(path, name, value);
  }

  public void closeFile(String path, String textChecksum) {
    if (policy.isEmpty()) {
      policy.leave();
      return;
    }
    delegate.closeFile(path, textChecksum);
  }

  public SVNCommitInfo closeEdit() {
    if (policy.isEmpty()) {
      policy.leave();
      // With an empty policy, callers get null instead of the delegate's commit info.
      return null;
    }
    return delegate.closeEdit();
  }

  public void abortEdit() {
    delegate.abortEdit();
  }

  public void applyTextDelta(String path, String baseChecksum) {
    if (policy.isEmpty()) {
      return;
    }
    delegate.applyTextDelta(path, baseChecksum);
  }

  public OutputStream textDeltaChunk(String path, SVNDiffWindow diffWindow) {
    if (policy.isEmpty()) {
      // Callers get null instead of a stream when the policy is empty.
      return null;
    }
    return delegate.textDeltaChunk(path, diffWindow);
  }

  public void textDeltaEnd(String path) {
    if (policy.isEmpty()) {
      return;
    }
    delegate.textDeltaEnd(path);
  }
}
