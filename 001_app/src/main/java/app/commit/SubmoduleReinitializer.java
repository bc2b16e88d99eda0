/*
 * Runs a submodule status check and offers reinitialize, which rebuilds the repository of one svn
 * submodule. doRun runs SubmoduleStatusCommand with status checking, limited to one submodule path
 * when setUrl was called, and passes a ChangeHandlerAdapter built on this operation as its
 * listener. reinitialize reads the old submodule's settings, moves its directory aside to a name
 * ending in ~, and creates a fresh repository in its place from the rebased svn URL.
 */
package app.commit;

import java.io.File;
import java.util.Collection;

import lombok.SneakyThrows;

import app.mibelio.core.AppLogger;
import app.mibelio.core.BranchInfo;
import app.mibelio.core.FileUtils;
import app.mibelio.core.GitLocation;
import app.mibelio.core.MibeLioRepository;
import app.mibelio.core.SubmoduleEntry;
import app.mibelio.errors.AppException;

public class SubmoduleReinitializer extends AbstractOperation {
	private String url = null;

	public SubmoduleReinitializer(MibeLioRepository repository) {
		super(repository);
	}

	@Override
	protected void doRun(Monitor monitor) {
		SubmoduleStatusCommand cmd = new SubmoduleStatusCommand(repo);
		if (url != null)
			cmd.setSubmodulePath(url);

		GitLocation location = repo.getLocation();
		cmd.setCheckStatus(true);
		cmd.setListener(new ChangeHandlerAdapter(this, monitor, location));
		cmd.run(monitor);
	}

	@Override
	protected void check() {
		// Any one submodule path, or none, may be set.
	}

	public void setUrl(String url) {
		this.url = url;
	}
	
	 @SneakyThrows
	 final void reinitialize(ChangeNode record, SubmoduleEntry entry, Monitor monitor, GitLocation location, SvnUrl url) {
			AppLogger.checkNotNull(record);
			WorkingCopyStatus status = record.getStatus();
			// OK needs no work, URL_MISMATCH and NO_HEAD are rebuilt, and every other status,
			// including null, raises an AppException.
			if (status == WorkingCopyStatus.OK) {
				return;
			} else if (status == WorkingCopyStatus.URL_MISMATCH || status == WorkingCopyStatus.NO_HEAD) {
				if (url == null)
					throw new AppException("Cannot re-initialize svn submodule \"" + entry.getName() + "\": cannot resolve its url " + entry.getUrl());

				File file = location.toFile(repo.getPathMapping().toLocalPath(entry.getPath()));
				// A submodule directory that does not exist is only logged, as there is nothing to
				// replace.
				if (file != null && file.exists()) {
					MibeLioRepository sub = MibeLioRepository.open(file, null, repo.getSettings());
					Options options;
					boolean flag;
					SvnUrl svnUrl;

					try {
						Collection svnUrls = sub.getSvnConfig().getRemotes();
						// Exactly one configured remote is required; zero or several make the old
						// configuration ambiguous.
						if (svnUrls.size() != 1)
							throw new AppException("Can't determine repository configuration for submodule " + entry.getName() + ".");

						BranchInfo branchInfo = (BranchInfo) svnUrls.iterator().next();
						// The registered branch URL is moved onto the given url relative to its
						// root URL; null means the two do not match.
						svnUrl = SvnUrl.rebase(branchInfo.getSvnUrl(), url, branchInfo.getRootUrl());
						if (svnUrl == null) {
							throw new AppException("No match found between current URL and registered URL for submodule " + entry.getName()
									+ ". Please get rid of the submodule manually, then re-initialize it.");
						}

						// Options and the mapping flag are captured now, because the old
						// repository is closed and moved away before the new one is created.
						options = sub.getSvnOptions();
						flag = sub.matchesMapping(branchInfo.getLocation());
					} finally {
						sub.close();
					}

					// The old contents stay available under the same path with ~ appended; if the
					// rename fails an exception is raised before anything else is touched.
					File backup = new File(file.getAbsolutePath() + "~");
					if (!FileUtils.rename(file, backup, 100))
						throw new AppException("Could not rename " + file + " to temporary file " + backup);

					FileUtils.prepareDirectory(file);

					// Then initialize the new repository.
					sub = MibeLioRepository.open(file, null, repo.getSettings());
					try {
						CreateRepositoryTask task = new CreateRepositoryTask(sub, svnUrl, entry.getRefFilter(), entry.getBranch(), options);
						task.setStrict(flag);
						// A source URL is set only when the rebased URL differs from the given
						// url, and existing content is skipped.
						task.setSource(svnUrl.equals(url) ? null : url);
						task.setSkipExisting(true);
						task.run(monitor);
					} finally {
						sub.close();
					}
				} else {
					AppLogger.get().info("Submodule for " + entry.getPath() + " does not yet exist.");
				}
			} else {
				throw new AppException("Cannot re-initialize svn submodule \"" + entry.getName() + "\": invalid status");
			}
	 }

	
 
}
