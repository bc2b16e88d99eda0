package app.commit;

/**
 * Supplies the credentials for an SVN URL; null when there are none.
 */
public interface SvnContext {

    String getUserName(SvnUrl url);

    String getPassword(SvnUrl url);
}
