// Stand-in for the SVN client library: a debug log (this stand-in logs nothing).
package org.tmatesoft.svn.util;

public interface ISVNDebugLog {
}
