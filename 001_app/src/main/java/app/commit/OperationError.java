package app.commit;

/**
 * What a caller answers when an SVN operation fails to authenticate and asks again; the callbacks
 * only pass it on.
 */
public final class OperationError {

    private final String userName;

    public OperationError(String userName) {
        this.userName = userName;
    }

    public String getUserName() {
        return userName;
    }
}
