/*
 * Update handler that builds an EntryInfo for each reported path and stores it in the shared
 * entries map, replacing any earlier entry for the same path.
 */
package app.commit;

import app.mibelio.core.MibeLioRepository;

import java.util.Map;

class EntryCollector implements UpdateHandler {

    final MibeLioRepository context;

    final Map entries;

    EntryCollector(MibeLioRepository context, Map entries) {
        this.context = context;
        this.entries = entries;
    }

    public void onUpdate(TransportType type, RefName path, Revision revision, long revNum, boolean zero, Ancestor ancestor, long revId, boolean root, boolean dir) {
        RefName phantomAnchor = null;
        // Only an update that is both zero and root looks up a mapped ref; if that finds nothing,
        // the ancestor's ref is used, or null when there is no ancestor.
        if (zero && root) {
            phantomAnchor = context.findRefMapping(path);
        }
        if (phantomAnchor == null) {
            phantomAnchor = ancestor != null ? ancestor.getRef() : null;
        }
        boolean base = path.isBase() || path.isRoot() && revNum == 0;
        // A root path is stored as root and not as a directory whatever flags were passed; revId
        // is kept only when revNum is 0.
        if (path.isRoot()) {
            root = true;
            dir = false;
        }
        EntryInfo entryInfo = new EntryInfo(type, phantomAnchor, base, root, dir, revNum == 0 ? new Long(revId) : null);
        entries.put(path, entryInfo);
    }
}
