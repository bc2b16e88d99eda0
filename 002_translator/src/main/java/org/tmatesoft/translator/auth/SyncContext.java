package org.tmatesoft.translator.auth;

import java.util.Objects;

import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.translator.config.GitRepositoryHandle;

import app.commit.SvnContext;
import app.commit.SvnUrl;

/**
 * The SVN credentials a sync of one repository uses: those of the user the last commit was made
 * by, from the repository's passwords. The engine asks for them per SVN URL.
 */
public class SyncContext implements SvnContext {

    private final GitRepositoryHandle handle;
    private final AuthProvider provider;

    private String user;
    private ISVNAuthenticationManager manager;

    private SyncContext(GitRepositoryHandle handle, AuthProvider provider) {
        this.handle = handle;
        this.provider = provider;
    }

    public static SyncContext create(GitRepositoryHandle handle, AuthProvider provider) {
        return new SyncContext(handle, provider);
    }

    public GitRepositoryHandle getHandle() {
        return handle;
    }

    /**
     * Forgets the credentials read so far; the next call reads them again.
     */
    public void refresh() {
        manager = null;
    }

    /**
     * Null while no user is chosen.
     */
    public ISVNAuthenticationManager getAuthenticationManager() {
        if (manager == null) {
            manager = provider.getAuthenticationManager(user);
        }
        return manager;
    }

    /**
     * True when the user changed.
     */
    public boolean switchUser(String author) {
        if (Objects.equals(user, author)) {
            return false;
        }
        user = author;
        manager = null;
        return true;
    }

    @Override
    public String getUserName(SvnUrl url) {
        ISVNAuthenticationManager current = getAuthenticationManager();
        return current == null ? null : current.getUserName();
    }

    @Override
    public String getPassword(SvnUrl url) {
        ISVNAuthenticationManager current = getAuthenticationManager();
        return current == null ? null : current.getPassword();
    }
}
