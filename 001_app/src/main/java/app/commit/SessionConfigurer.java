/*
 * Callback that configures an SVNRepository session, given an authentication hint.
 */
package app.commit;

import org.tmatesoft.svn.core.io.SVNRepository;

public interface SessionConfigurer {

	SessionConfigurer DEFAULT = new QuietRepositoryListener();

	void configure(SVNRepository repository, boolean authHint);
}
