package app.mibelio.errors;

/**
 * A check on joined history failed; the code says which.
 */
public class JoinCheckException extends AppException {

    private final ErrorCode code;

    public JoinCheckException(ErrorCode code, String message) {
        super(message);
        this.code = code;
    }

    public JoinCheckException(ErrorCode code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public ErrorCode getCode() {
        return code;
    }
}
