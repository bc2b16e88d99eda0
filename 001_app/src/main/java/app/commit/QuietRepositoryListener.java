/*
 * Session configurer whose configure method leaves the repository untouched in every case.
 */
package app.commit;

import org.tmatesoft.svn.core.io.SVNRepository;

class QuietRepositoryListener implements SessionConfigurer
{
	public void configure(SVNRepository repository, boolean isCombining)
	{
	}
}
