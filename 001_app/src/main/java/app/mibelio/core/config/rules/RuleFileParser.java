package app.mibelio.core.config.rules;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import app.mibelio.core.format.CommitFormat;

/**
 * Reads Git rule files as Git writes them: one rule a line, "#" starts a comment line.
 */
public final class RuleFileParser {

    private RuleFileParser() {
    }

    /**
     * "pattern attr1 -attr2 ..." lines; "[attr]name ..." defines a macro.
     */
    public static AttributesFile parseAttributes(String path, byte[] content, CommitFormat format) {
        List items = new ArrayList();
        for (String line : lines(content)) {
            String[] fields = line.trim().split("\\s+", 2);
            String detail = fields.length > 1 ? fields[1].trim() : "";
            items.add(new Entry(fields[0], detail.isEmpty() ? null : new EntryDetail(detail, fields[0].startsWith("[attr]"), false)));
        }
        return new AttributesFile(items);
    }

    /**
     * One pattern a line; "!pattern" takes the paths out of the ignored ones again.
     */
    public static IgnoreFile parseIgnore(String path, byte[] content, CommitFormat format) {
        List items = new ArrayList();
        for (String line : lines(content)) {
            String pattern = line.replaceAll("\\s+$", "");
            boolean negated = pattern.startsWith("!");
            items.add(new Entry(negated ? pattern.substring(1) : pattern, new EntryDetail(pattern, false, negated)));
        }
        return new IgnoreFile(items);
    }

    private static List<String> lines(byte[] content) {
        List<String> result = new ArrayList<String>();
        for (String line : new String(content, StandardCharsets.UTF_8).split("\r?\n")) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) {
                result.add(line);
            }
        }
        return result;
    }
}
