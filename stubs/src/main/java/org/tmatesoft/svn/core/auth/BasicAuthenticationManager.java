// Stand-in for the SVN client library: a fixed user name and password.
package org.tmatesoft.svn.core.auth;

public class BasicAuthenticationManager implements ISVNAuthenticationManager {

    private final String userName;
    private final String password;

    public BasicAuthenticationManager(String userName, String password) {
        this.userName = userName;
        this.password = password;
    }

    @Override
    public String getUserName() {
        return userName;
    }

    @Override
    public String getPassword() {
        return password;
    }
}
