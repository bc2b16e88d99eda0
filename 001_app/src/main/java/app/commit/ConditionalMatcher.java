package app.commit;

/**
 * Accepts entries without a commit on either side, otherwise delegates to CHANGED_FILTER
 *
 */
class ConditionalMatcher implements DiffFilter {

    public boolean accepts(ChangeContext diff) {
        SvnConfigView oldActive = diff.getEntry(0);
        SvnConfigView nextActive = diff.getEntry(1);
        // A side without a commit is accepted at once, without consulting CHANGED_FILTER.
        if (oldActive.getCommit() == null || nextActive.getCommit() == null) return true;
        return CHANGED_FILTER.accepts(diff);
    }

    /**
     * Skips when the old entry is enabled or the new one is disabled.
     */
    public boolean skips(ChangeContext diff) {
        return diff.getEntry(0).isEnabled() || !diff.getEntry(1).isEnabled();
    }
}
