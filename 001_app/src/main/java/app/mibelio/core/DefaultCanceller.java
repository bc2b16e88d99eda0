package app.mibelio.core;

import org.tmatesoft.svn.core.ISVNCanceller;
import org.tmatesoft.svn.core.SVNCancelException;

/**
 * Cancels SVN work when the thread running it is interrupted.
 */
public class DefaultCanceller implements ISVNCanceller {

    @Override
    public void checkCancelled() throws SVNCancelException {
        if (Thread.currentThread().isInterrupted()) {
            throw new SVNCancelException();
        }
    }
}
