package app.commit;

import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;

/**
 * An SVN URL that was to be listed is not a directory.
 */
public class SvnNotDirectoryException extends SVNException {

    public SvnNotDirectoryException(String url) {
        super(SVNErrorMessage.create(SVNErrorCode.FS_NOT_DIRECTORY, "'" + url + "' is not a directory"));
    }
}
