// Stand-in for the SVN client library: tunnel commands for svn+xxx:// URLs (not used by this stand-in).
package org.tmatesoft.svn.core.io;

public interface ISVNTunnelProvider {
}
