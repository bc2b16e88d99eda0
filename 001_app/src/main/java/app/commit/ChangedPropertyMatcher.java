/*
 * Decides whether a two-entry diff changed, with entry 0 as the old view and entry 1 as the next.
 * accepts reports a change in mode, kind, active flag, enabled flag or commit, while skips always
 * returns true.
 */
package app.commit;

import app.mibelio.core.AppLogger;

/**
 * Matches if any of the properties changed
 */
class ChangedPropertyMatcher implements DiffFilter {


    public boolean accepts(ChangeContext diff) {
        AppLogger.checkEquals(2, diff.size());
        SvnConfigView oldActive = diff.getEntry(0);
        SvnConfigView nextActive = diff.getEntry(1);
        // A missing commit on either side is accepted at once, so two null commits count as a
        // change even though the field comparison below would find none.
        if (oldActive.getCommit() == null) return true;
        if (nextActive.getCommit() == null) return true;
        return oldActive.getState().getMode() != nextActive.getState().getMode()
            || oldActive.getState().getKind() != nextActive.getState().getKind()
            || oldActive.isActive() != nextActive.isActive()
            || oldActive.isEnabled() != nextActive.isEnabled()
            || !java.util.Objects.equals(oldActive.getCommit(), nextActive.getCommit());
    }

    public boolean skips(ChangeContext diff) {
        return true;
    }
}
