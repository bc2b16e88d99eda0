// Stand-in for the SVN client library: a property value, text or binary.
package org.tmatesoft.svn.core;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public final class SVNPropertyValue {

    private final String string;
    private final byte[] bytes;

    private SVNPropertyValue(String string, byte[] bytes) {
        this.string = string;
        this.bytes = bytes;
    }

    /** A text value, or null for null. */
    public static SVNPropertyValue create(String value) {
        return value == null ? null : new SVNPropertyValue(value, null);
    }

    /** A binary value, or null for null. The name is not used. */
    public static SVNPropertyValue create(String name, byte[] value) {
        return value == null ? null : new SVNPropertyValue(null, value.clone());
    }

    public boolean isString() {
        return string != null;
    }

    public boolean isBinary() {
        return bytes != null;
    }

    /** The text; null for a binary value. */
    public String getString() {
        return string;
    }

    /** The bytes; null for a text value. */
    public byte[] getBytes() {
        return bytes == null ? null : bytes.clone();
    }

    /** The value as bytes, text as UTF-8. */
    public byte[] toBytes() {
        return string != null ? string.getBytes(StandardCharsets.UTF_8) : bytes.clone();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SVNPropertyValue && Arrays.equals(toBytes(), ((SVNPropertyValue) o).toBytes());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(toBytes());
    }

    @Override
    public String toString() {
        return string != null ? string : new String(bytes, StandardCharsets.UTF_8);
    }
}
