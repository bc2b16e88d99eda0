package app.mibelio.core;

/**
 * Tidies a commit message: trailing blanks go from every line, blank lines from both ends, runs of
 * blank lines become one, and a non-empty message ends with one line break.
 */
public class MessageCleaner {

    private static final MessageCleaner INSTANCE = new MessageCleaner();

    public static MessageCleaner instance() {
        return INSTANCE;
    }

    public String clean(String message) {
        StringBuilder result = new StringBuilder();
        boolean blank = false;
        for (String line : message.split("\n", -1)) {
            String trimmed = line.replaceAll("\\s+$", "");
            if (trimmed.isEmpty()) {
                blank = result.length() > 0;
                continue;
            }
            if (blank) {
                result.append('\n');
                blank = false;
            }
            result.append(trimmed).append('\n');
        }
        return result.toString();
    }
}
