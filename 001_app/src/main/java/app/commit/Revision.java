/*
 * Wraps a JGit ObjectId as a commit revision, with factories that differ in how they treat null,
 * malformed and zero ids. parse and wrapNonZero map the zero id to null, while zero, wrap, fromRaw
 * and the string constructor keep it. Equality and the hash code follow the wrapped id.
 */
package app.commit;

import java.io.OutputStream;

import org.eclipse.jgit.lib.ObjectId;

import lombok.SneakyThrows;

import app.mibelio.errors.SvnRemoteException;

public class Revision {

    public static Revision zero() {
        return new Revision(ObjectId.zeroId());
    }

    public static boolean isValid(String name) {
        return ObjectId.isId(name);
    }

    public static String toHex(ObjectId revId) {
        return ObjectId.toString(revId);
    }


    public static Revision fromRaw(byte[] bytes) {
        return new Revision(ObjectId.fromRaw(bytes));
    }

    public static Revision parse(String s) throws SvnRemoteException {
        // Null input returns null, and malformed text raises SvnRemoteException in place of
        // IllegalArgumentException.
        if (s == null) return null;
        try {
            ObjectId objectId = ObjectId.fromString(s);
            return wrapNonZero(objectId);
        } catch (IllegalArgumentException e) {
            throw new SvnRemoteException(e);
        }
    }

    public static Revision wrapNonZero(ObjectId id) {
        return id != null && !id.equals(ObjectId.zeroId()) ? wrap(id) : null;
    }

    public static Revision wrap(ObjectId revision) {
        return new Revision(revision);
    }

    public static ObjectId unwrap(Revision revision) {
        return revision == null ? null : revision.id;
    }


    private final ObjectId id;

    public Revision(String name) {
        // Unlike parse, malformed text throws IllegalArgumentException directly.
        id = ObjectId.fromString(name);
    }

    private Revision(ObjectId id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return id.getName();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact class must match, so a subclass instance never equals a plain Revision.
        if (o == null || getClass() != o.getClass()) return false;

        Revision other = (Revision) o;

        if (!id.equals(other.id)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    public boolean rawEquals(byte[] raw, int offset, byte[] raw2, int offset2) {
        // Ignores this revision's own id and compares the two raw arrays at their offsets.
        return ObjectId.equals(raw, offset, raw2, offset2);
    }

    /**
     * SneakyThrows lets an IOException from the stream escape without a throws clause.
     */
    @SneakyThrows
    public void writeRaw(OutputStream outstream) {
        id.copyRawTo(outstream);
    }

    public void copyRawTo(byte[] out, int offset) {
        id.copyRawTo(out, offset);
    }

    public ObjectId getId() {
        return id;
    }
}
