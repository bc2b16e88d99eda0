/*
 * Named message patterns in MessageFormat syntax, each with at most one {0} placeholder that
 * format fills with a single string. Several constants hold identical text, for example
 * sendProperties and sendPropertiesAgain, yet each is its own instance, so a reference comparison
 * tells them apart.
 */
package app.commit;

import java.text.MessageFormat;

public class LogMessage {

    public static final LogMessage openDirectory = new LogMessage("Opening directory {0}");
    public static final LogMessage sendProperties = new LogMessage("Sending properties for {0}");
    public static final LogMessage openFile = new LogMessage("Opening file {0}");
    public static final LogMessage sendPropertiesAgain = new LogMessage("Sending properties for {0}");
    public static final LogMessage addDirectory = new LogMessage("Adding directory {0}");
    public static final LogMessage deleteDirectory = new LogMessage("Deleting directory {0}");
    public static final LogMessage deleteFile = new LogMessage("Deleting file {0}");
    public static final LogMessage addFile = new LogMessage("Adding file {0}");
    public static final LogMessage sendDelta = new LogMessage("Sending delta for {0}");

    /**
     * Has no placeholder, so format returns this text unchanged whatever the argument.
     */
    public static final LogMessage revisionCommitted = new LogMessage("Revision committed");

    public static final LogMessage fileDeleted = new LogMessage("{0} deleted");
    public static final LogMessage addDirectoryAgain = new LogMessage("Adding directory {0}");
    public static final LogMessage openDirectoryAgain = new LogMessage("Opening directory {0}");
    public static final LogMessage addFileAgain = new LogMessage("Adding file {0}");
    public static final LogMessage openFileAgain = new LogMessage("Opening file {0}");
    public static final LogMessage changeProperties = new LogMessage("Changing properties of {0}");
    public static final LogMessage changePropertiesAgain = new LogMessage("Changing properties of {0}");
    public static final LogMessage receiveDelta = new LogMessage("Receiving delta for {0}");

    private final String pattern;

    /**
     * Protected, so only this class, subclasses and same-package code can create new patterns.
     */
    protected LogMessage(String pattern) {this.pattern = pattern;}

    @Override
    public String toString() {
        // Returns the raw pattern with {0} left unformatted.
        return pattern;
    }

    public String format(String argument) {
        // A new MessageFormat is built on each call; for example openFile.format("a/b.txt") yields
        // "Opening file a/b.txt".
        MessageFormat formatter = new MessageFormat(pattern);
        return formatter.format(new Object[] {argument});
    }
}
