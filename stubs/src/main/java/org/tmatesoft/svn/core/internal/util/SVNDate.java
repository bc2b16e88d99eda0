// Stand-in for the SVN client library: Subversion's date text (svn:date).
package org.tmatesoft.svn.core.internal.util;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Date;

import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNException;

/**
 * Dates as Subversion writes them: "2024-05-01T12:30:00.123000Z", in UTC with six fraction digits.
 */
public final class SVNDate {

    private static final DateTimeFormatter FORMAT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'").withZone(ZoneOffset.UTC);

    private SVNDate() {
    }

    public static String formatDate(Date date) {
        return formatDate(date, true);
    }

    /**
     * @param withFraction false drops the milliseconds, giving ".000000Z"
     */
    public static String formatDate(Date date, boolean withFraction) {
        long millis = date.getTime();
        return FORMAT.format(Instant.ofEpochMilli(withFraction ? millis : Math.floorDiv(millis, 1000) * 1000));
    }

    /** Reads Subversion's date text; any fraction length (or none) is accepted. */
    public static Date parseDate(String text) throws SVNException {
        try {
            return Date.from(Instant.parse(text));
        } catch (DateTimeParseException | NullPointerException e) {
            throw SVNException.create(SVNErrorCode.BAD_DATE, "Can't parse date '" + text + "'");
        }
    }
}
