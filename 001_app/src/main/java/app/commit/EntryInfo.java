package app.commit;

/**
 * What an update said of one path: its transport, the ref it is anchored at, whether it is a
 * base, the root or a directory, and the revision kept for revision 0.
 */
final class EntryInfo {

    final TransportType type;
    final RefName anchor;
    final boolean base;
    final boolean root;
    final boolean dir;
    final Long revision;

    EntryInfo(TransportType type, RefName anchor, boolean base, boolean root, boolean dir, Long revision) {
        this.type = type;
        this.anchor = anchor;
        this.base = base;
        this.root = root;
        this.dir = dir;
        this.revision = revision;
    }
}
