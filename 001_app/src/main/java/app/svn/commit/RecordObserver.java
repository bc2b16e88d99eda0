package app.svn.commit;

import app.commit.Ancestor;
import app.commit.Revision;

/**
 * Knows commits made earlier for a branch at a revision, so a fetch can reuse them.
 */
public interface RecordObserver {

    /**
     * Knows no commit.
     */
    RecordObserver NONE = new RecordObserver() {
        public Revision lookup(Ancestor branch, long revision) {
            return null;
        }

        public void remember(Revision commit, Ancestor branch, long revision) {
        }
    };

    Revision lookup(Ancestor branch, long revision);

    void remember(Revision commit, Ancestor branch, long revision);
}
