/*
 * Diff filter that returns true from both accepts and skips for every diff.
 */
package app.commit;

/**
 * Accepts all entries
 *
 */
class AcceptAllMatcher implements DiffFilter {

    public boolean accepts(ChangeContext diff) {
        return true;
    }

    public boolean skips(ChangeContext diff) {
        return true;
    }
}
