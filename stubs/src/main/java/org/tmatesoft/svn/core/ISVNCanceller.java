// Stand-in for the SVN client library: asked before each step whether to stop.
package org.tmatesoft.svn.core;

public interface ISVNCanceller {

    void checkCancelled() throws SVNCancelException;
}
