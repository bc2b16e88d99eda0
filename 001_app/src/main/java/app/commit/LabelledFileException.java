/*
 * Application exception that keeps the file it concerns and a text label next to the message, so
 * handlers can read both back without parsing the message.
 */
package app.commit;

import java.io.File;

import app.mibelio.errors.AppException;

public class LabelledFileException extends AppException {

    private final File file;
    private final String label;

    public LabelledFileException(String message, File file, String label) {
        super(message);
        this.file = file;
        this.label = label;
    }

    public File getFile() {
        return file;
    }

    public String getLabel() {
        return label;
    }
}
