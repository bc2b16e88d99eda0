package app.mibelio.errors;

/**
 * A stored setting has a value that cannot be read.
 */
public class InvalidSettingsException extends AppException {

    public InvalidSettingsException(Throwable cause) {
        super(cause);
    }
}
