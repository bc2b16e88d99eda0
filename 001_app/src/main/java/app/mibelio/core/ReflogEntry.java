package app.mibelio.core;

import org.eclipse.jgit.lib.PersonIdent;

import app.commit.Revision;

/**
 * One line of a ref's log: old id, new id, who and when, then the message after a tab.
 */
public class ReflogEntry {

    private final Revision oldId;
    private final Revision newId;
    private final PersonIdent who;
    private final String message;

    public ReflogEntry(Revision oldId, Revision newId, PersonIdent who, String message) {
        this.oldId = oldId;
        this.newId = newId;
        this.who = who;
        this.message = message;
    }

    @Override
    public String toString() {
        return oldId + " " + newId + " " + who.toExternalString() + "\t" + message;
    }
}
