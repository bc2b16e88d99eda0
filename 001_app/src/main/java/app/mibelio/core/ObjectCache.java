package app.mibelio.core;

import java.util.HashMap;
import java.util.Map;

import org.tmatesoft.svn.core.auth.BasicAuthenticationManager;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.wc.ISVNRepositoryPool;

import app.commit.SvnContext;
import app.commit.SvnUrl;

/**
 * Opens SVN sessions with the credentials of a context, and keeps the shared ones until cleared.
 */
public class ObjectCache implements ISVNRepositoryPool {

    private final SvnContext context;
    private final Map<String, SVNRepository> sessions = new HashMap<String, SVNRepository>();
    private ISVNAuthenticationManager authManager;

    private ObjectCache(SvnContext context) {
        this.context = context;
    }

    /**
     * The context may be null: sessions then carry no credentials.
     */
    public static ObjectCache create(SvnContext context) {
        return new ObjectCache(context);
    }

    /**
     * A shared session is kept here and closed by clear; any other session is the caller's to
     * close.
     */
    public SVNRepository openRepository(SvnUrl url, boolean shared) {
        String key = url.toString();
        SVNRepository session = shared ? sessions.get(key) : null;
        if (session == null) {
            session = SVNRepositoryFactory.create(url.getUrl());
            if (authManager != null) {
                session.setAuthenticationManager(authManager);
            } else if (context != null) {
                session.setAuthenticationManager(new BasicAuthenticationManager(
                        context.getUserName(url), context.getPassword(url)));
            }
            if (shared) {
                sessions.put(key, session);
            }
        }
        return session;
    }

    /**
     * Closes the shared sessions.
     */
    public void clear() {
        for (SVNRepository session : sessions.values()) {
            session.closeSession();
        }
        sessions.clear();
    }

    @Override
    public void dispose() {
        clear();
    }

    /**
     * Sessions opened from now on carry these credentials instead of the context's; null goes
     * back to the context's.
     */
    @Override
    public void setAuthenticationManager(ISVNAuthenticationManager authManager) {
        this.authManager = authManager;
    }
}
