// Stand-in for the SVN client library: a session on a local (file://) repository.
package org.tmatesoft.svn.core.internal.io.fs;

import java.io.File;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.cli.SvnCli;
import org.tmatesoft.svn.core.io.SVNRepository;

/**
 * Like {@link SVNRepository}; revision properties can also be set with svnadmin, which runs no
 * hooks: always for the svn:author and svn:date of a commit, and for setRevisionPropertyValue once
 * hooks are turned off.
 */
public class FSRepository extends SVNRepository {

    private boolean hooksEnabled = true;

    public FSRepository(SVNURL location) {
        super(location);
    }

    public void setHooksEnabled(boolean enabled) {
        hooksEnabled = enabled;
    }

    @Override
    public void setRevisionPropertyValue(long revision, String name, SVNPropertyValue value) throws SVNException {
        if (hooksEnabled) {
            super.setRevisionPropertyValue(revision, name, value);
        } else {
            setWithoutHooks(revision, name, value);
        }
    }

    @Override
    protected boolean setCommitRevisionProperty(long revision, String name, SVNPropertyValue value)
            throws SVNException {
        setWithoutHooks(revision, name, value);
        return true;
    }

    private void setWithoutHooks(long revision, String name, SVNPropertyValue value) throws SVNException {
        String repository = getRepositoryRoot(true).getPath();
        if (value == null) {
            cli.svnadmin("delrevprop", repository, "-r", String.valueOf(revision), name);
            return;
        }
        File file = SvnCli.tempFile(value.toBytes());
        try {
            cli.svnadmin("setrevprop", repository, "-r", String.valueOf(revision), name, file.getPath());
        } finally {
            file.delete();
        }
    }
}
