/*
 * Pairs an ancestor branch with its starting transport type; both are set once at construction.
 */
package app.commit;

class BranchPair {

    final Ancestor branch;
    final TransportType start;

    BranchPair(Ancestor branch, TransportType start) {
        this.branch = branch;
        this.start = start;
    }
}
