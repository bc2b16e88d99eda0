package app.mibelio.errors;

/**
 * A config entry holds a value of the wrong form. JGit itself names no such class; it sits here
 * and not in JGit's package because that package comes from a signed jar, which takes in no
 * class from elsewhere.
 */
public class ConfigIllegalValueException extends IllegalArgumentException {

    public ConfigIllegalValueException(String message) {
        super(message);
    }
}
