// Stand-in for the SVN client library: URI encoding helpers.
package org.tmatesoft.svn.core.internal.util;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public final class SVNEncodingUtil {

    private static final String SAFE = "-_.!~*'()/:@&=+$,;";

    private SVNEncodingUtil() {
    }

    /** Decodes %XX sequences as UTF-8; other characters are kept. */
    public static String uriDecode(String value) {
        if (value == null || value.indexOf('%') < 0) {
            return value;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int i = 0;
        while (i < value.length()) {
            if (value.charAt(i) == '%' && i + 2 < value.length()
                    && Character.digit(value.charAt(i + 1), 16) >= 0 && Character.digit(value.charAt(i + 2), 16) >= 0) {
                bytes.write(Integer.parseInt(value.substring(i + 1, i + 3), 16));
                i += 3;
            } else {
                int next = value.indexOf('%', i + 1);
                next = next < 0 ? value.length() : next;
                bytes.writeBytes(value.substring(i, next).getBytes(StandardCharsets.UTF_8));
                i = next;
            }
        }
        return bytes.toString(StandardCharsets.UTF_8);
    }

    /** Encodes a path for a URL: letters, digits and "-_.!~*'()/:@&=+$,;" stay, the rest is %XX of UTF-8. */
    public static String uriEncode(String value) {
        StringBuilder result = new StringBuilder();
        for (byte b : value.getBytes(StandardCharsets.UTF_8)) {
            char c = (char) (b & 0xFF);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || SAFE.indexOf(c) >= 0) {
                result.append(c);
            } else {
                result.append('%').append(String.format("%02X", b & 0xFF));
            }
        }
        return result.toString();
    }

    /** True for ASCII control characters other than tab, line feed and carriage return. */
    public static boolean isASCIIControlChar(char c) {
        return (c < 0x20 && c != '\t' && c != '\n' && c != '\r') || c == 0x7F;
    }
}
