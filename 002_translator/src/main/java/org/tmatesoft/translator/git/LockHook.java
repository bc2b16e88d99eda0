package org.tmatesoft.translator.git;

import app.svn.commit.DeltaEditor;
import org.tmatesoft.translator.sync.hooks.SvnCommitHook;

import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.translator.util.ProgramInfo;

/**
 * Sets the lock property on the directory passed to callbacks b and d.
 */
class LockHook implements SvnCommitHook
{
  /**
   * Shared instance of the hook
   */
  public static final LockHook LOCK = new LockHook(ProgramInfo.getInstance().getPropertyPrefix() + ":lock", SVNPropertyValue.create("true"));

  /**
   * Name of the property corresponding to lock
   */
  private final String lockPropertyName;
  /**
   * Value of the property corresponding to lock
   */
  private final SVNPropertyValue lockPropertyValue;

  /**
   * Constructor for Lock hook
   *
   * @param svnPropName  name of the property corresponding to lock
   * @param svnPropValue value of the property corresponding to lock
   */
  private LockHook(String svnPropName, SVNPropertyValue svnPropValue)
  {
    this.lockPropertyName = svnPropName;
    this.lockPropertyValue = svnPropValue;
  }

  /**
   * Only b and d set the property; every other callback does nothing.
   */
  public void a(DeltaEditor handler, String path)
  {

  }

  public void b(DeltaEditor handler, String path)
  {
    // For the shared LOCK instance the value is "true", and the name is the program's
    // property prefix followed by ":lock".
    handler.changeDirProperty(lockPropertyName, lockPropertyValue);
  }

  public void c(DeltaEditor handler, String path)
  {

  }

  public void d(DeltaEditor handler, String path)
  {
    handler.changeDirProperty(lockPropertyName, lockPropertyValue);
  }

  public void e(DeltaEditor handler, String path)
  {

  }

  public void f(DeltaEditor handler, String path)
  {

  }

  public void g(DeltaEditor handler, String path)
  {

  }

  public void h(DeltaEditor handler, String path)
  {

  }
}
