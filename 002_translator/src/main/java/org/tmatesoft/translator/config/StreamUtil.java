package org.tmatesoft.translator.config;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import app.mibelio.errors.AppException;

public final class StreamUtil {

    private StreamUtil() {
    }

    /**
     * Reads the stream to its end as UTF-8, without a trailing line break, and closes it.
     */
    public static String readString(InputStream in) {
        try (InputStream stream = in) {
            String text = new String(stream.readAllBytes(), StandardCharsets.UTF_8);
            return text.endsWith("\n") ? text.substring(0, text.length() - 1) : text;
        } catch (IOException e) {
            throw AppException.wrap(e);
        }
    }
}
