package app.mibelio.core;

/**
 * A user name with its password, as the SVN callbacks ask for and accept them.
 */
public final class CredentialsEntry {

    private final String userName;
    private final String password;

    public CredentialsEntry(String userName, String password) {
        this.userName = userName;
        this.password = password;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }
}
