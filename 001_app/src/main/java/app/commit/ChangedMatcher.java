package app.commit;

import app.mibelio.core.AppLogger;

/**
 * Matches if any of the properties changed
 */
class ChangedMatcher implements DiffFilter {


    public boolean accepts(ChangeContext diff) {
        AppLogger.checkEquals(2, diff.size());
        SvnConfigView oldActive = diff.getEntry(0);
        SvnConfigView nextActive = diff.getEntry(1);
        // Unlike ChangedPropertyMatcher, there is no shortcut for a missing commit: both states
        // are read directly and commits are compared null-safely.
        return oldActive.getState().getMode() != nextActive.getState().getMode()
            || oldActive.getState().getKind() != nextActive.getState().getKind()
            || oldActive.isActive() != nextActive.isActive()
            || oldActive.isEnabled() != nextActive.isEnabled()
            || !java.util.Objects.equals(oldActive.getCommit(), nextActive.getCommit());
    }

    /**
     * Always skips.
     */
    public boolean skips(ChangeContext diff) {
        return true;
    }
}
