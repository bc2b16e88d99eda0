// Stand-in for the SVN client library: the commit's working-copy callbacks (not used by this stand-in).
package org.tmatesoft.svn.core.io;

public interface ISVNWorkspaceMediator {
}
