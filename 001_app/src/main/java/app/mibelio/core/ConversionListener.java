/*
 * Receives, for each commit a fetch makes, its branch, SVN revision and commit; DEFAULT merely
 * logs them at debug level.
 */
package app.mibelio.core;

import app.commit.Ancestor;
import app.commit.Revision;

/**
 * Told about each commit a fetch makes.
 */
public interface ConversionListener {

    ConversionListener DEFAULT = (branch, revision, commit) -> AppLogger.get().debug(
            "r" + revision + " of " + branch.getPath() + " is " + commit);

    void onFetched(Ancestor branch, long revision, Revision commit);
}
