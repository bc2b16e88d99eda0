/*
 * Accepts every path except one exactly equal to ".gitsvnextmodules", file or directory.
 */
package app.svn.commit;

import app.commit.Ancestor;

public class GitModulesFilter extends PathSpec {
  @Override
  public boolean acceptPath(Ancestor branch, String path, boolean file) {
    return !".gitsvnextmodules".equals(path);
  }
}
