// Stand-in for the SVN client library: names of the standard revision properties.
package org.tmatesoft.svn.core;

public final class SVNRevisionProperty {

    public static final String AUTHOR = "svn:author";
    public static final String DATE = "svn:date";
    public static final String LOG = "svn:log";

    private SVNRevisionProperty() {
    }
}
