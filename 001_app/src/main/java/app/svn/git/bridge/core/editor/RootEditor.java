package app.svn.git.bridge.core.editor;

import app.mibelio.core.AppLogger;
import app.svn.commit.AbstractEditor;

/**
 * Logs each edit's revision against the revision the fetched history starts at.
 */
public class RootEditor extends AbstractEditor {

    private final long historyRevision;

    public RootEditor(long historyRevision) {
        this.historyRevision = historyRevision;
    }

    @Override
    public void targetRevision(long revision) {
        AppLogger.get().debug("Editing r" + revision + ", history from r" + historyRevision);
    }
}
