/*
 * Moves the SVN branch configured for one transport type to a new URL given through setBranch. It
 * then persists the configuration, records the new repository UUID on the branch ref and reopens
 * the repository. doRun does nothing while no URL is set, and currentBranch reads the URL still on
 * record.
 */
package app.commit;

import app.mibelio.core.BranchInfo;
import app.mibelio.core.BranchRef;
import app.mibelio.core.MibeLioRepository;
import app.mibelio.core.SvnRemoteConfig;
import app.mibelio.errors.AppException;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.io.SVNRepository;

public class RemoteBranchUpdater extends AbstractOperation {

	private final TransportType sourceRef;
	private SvnUrl branch;

	public RemoteBranchUpdater(MibeLioRepository repo, TransportType sourceRef) {
		super(repo);
		this.sourceRef = sourceRef;
	}

	@Override
	protected void doRun(Monitor m) {
		final SvnUrl newUrl = this.branch;
		if (newUrl == null)
			return;

		final SvnRemoteConfig svnConfig = this.repo.getSvnConfig();

		final BranchInfo branch = svnConfig.getBranch(this.sourceRef);
		final BranchRef branchRef = this.repo.branchRef(branch);
		// Compared before the configuration is rewritten, so the ref is reset at the end only when
		// its location differs from the new URL.
		final boolean changed = !branchRef.getLocation().equals(newUrl);
		final String storedUuid = readStoredUuid(branchRef);
		final SvnUrl remote = branch.getSvnUrl();
		final String repositoryUuid = findRepositoryUuid(branchRef);
		// previous values are only kept where they differ from the new ones
		final SvnUrl updatedRemote = remote.equals(newUrl) ? null : remote;
		// The stored UUID is kept only when the fetched one is unknown or different; for example,
		// stored abc and fetched abc give null.
		final String updatedRepositoryUuid = repositoryUuid != null && repositoryUuid.equals(storedUuid) ? null : storedUuid;
		final BranchInfo updatedBranch = branch.withUrl(newUrl, updatedRemote);
		svnConfig.updateBranch(updatedBranch);
		// Configuration is written before the branch ref changes, and reopen is the last step
		// after both.
		svnConfig.update(this.repo, this.repo.getRepoConfig(), this.repo.getSvnMeta());

		if (repositoryUuid == null) {
			branchRef.clearCommitMessage();
		} else {
			branchRef.setCommitMessage(repositoryUuid);
		}
		if (changed) {
			branchRef.reset();
		}
		this.repo.reopen();
	}

	@Override
	protected void check() {
	}

	public void setBranch(SvnUrl url) {
		this.branch = url;
	}

	public SvnUrl currentBranch() {
		final BranchInfo branch = this.repo.getSvnConfig().getBranch(this.sourceRef);
		return branch.getSvnUrl();
	}

	private String findRepositoryUuid(BranchRef branch) {
		// Opens a session on the new URL, not the stored one, and always closes it. Any
		// SVNException becomes null, which later clears the ref's commit message.
		final SVNRepository repository = this.repo.getObjectCache().openRepository(this.branch, false);
		try {
			return repository.getRepositoryUUID(true);
		} catch (SVNException e) {
			return null;
		} finally {
			repository.closeSession();
		}
	}

	private String readStoredUuid(BranchRef branchRef) {
		try {
			// A stored UUID that cannot be read becomes null rather than failing the operation.
			return this.repo.getSvnMeta().getUuid(branchRef.getKey());
		} catch (AppException e) {
			return null;
		}
	}
}
