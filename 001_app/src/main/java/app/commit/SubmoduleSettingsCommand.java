package app.commit;

import app.mibelio.core.MibeLioRepository;
import app.mibelio.core.RefFilter;

/**
 * Runs a status part and then a remote part. Each setter only forwards its value to one of those
 * parts.
 */
public class SubmoduleSettingsCommand extends AbstractOperation
{
	private final CreateRepositoryTask statusPart;
	private final UpdateToRevisionOperation remotePart;

	public SubmoduleSettingsCommand(MibeLioRepository repo,
	                        SvnUrl url, RefFilter layout, TransportType branch,
	                        SyncListener listener, Options options)
	{
		super(repo);

		this.statusPart = new CreateRepositoryTask(repo, url, layout, branch, options);
		this.remotePart = new UpdateToRevisionOperation(repo, branch, listener);
	}

	@Override
	public void doRun(Monitor monitor)
	{
		// The remote part starts only after the status part completes, so it works on the result
		// of the status part.
		statusPart.complete(monitor);
		remotePart.complete(monitor);
	}

	/**
	 * Both parts check their own settings before anything runs.
	 */
	@Override
	protected void check()
	{
		statusPart.check();
		remotePart.check();
	}

	public void setDepth(long depth)
	{
		statusPart.setDepth((int) depth);
	}

	public void setListener(RefUpdater listener)
	{
		this.remotePart.setSink(listener);
	}

	public void setStatusFlag(boolean statusFlag)
	{
		this.statusPart.setRequireReachable(statusFlag);
	}

	public void setRemoteFlag(boolean remoteFlag)
	{
		this.statusPart.setSkipExisting(remoteFlag);
	}

	public void setRemoteUpdate(boolean remoteUpdate)
	{
		this.remotePart.setMibeLioCompatibleParentSearching(remoteUpdate);
	}


	public void setUrl(SvnUrl url)
	{
		this.statusPart.setSource(url);
	}

	public void setPath(String path)
	{
		this.statusPart.setPath(path);
	}

	public void setForce(boolean force)
	{
		this.statusPart.setCreateParents(force);
	}

	public void setRecursive(boolean recursive)
	{
		this.statusPart.setCreateIntermediate(recursive);
	}

	public void setBranch(String branch)
	{
		this.statusPart.setLayout(branch);
	}

	public void setTimeoutSeconds(int timeoutSeconds)
	{
		this.statusPart.setDepth(timeoutSeconds);
	}

	public void setRetries(int retries)
	{
		this.remotePart.setRetryPolicy(AttemptCounter.withLimit(retries));
	}

	public void setQuiet(boolean quiet)
	{
		this.remotePart.setSendCopyFroms(quiet);
	}

	public void setLimit(long limit)
	{
		this.statusPart.setLimit((int) limit);
	}

	public void setVerbose(boolean verbose)
	{
		this.remotePart.setUseLastModifiedRevision(verbose);
	}

	public void setDryRun(boolean dryRun)
	{
		this.remotePart.setCreateEmptyDirectories(dryRun);
	}

	public void setInteractive(boolean interactive)
	{
		this.remotePart.setOptimizeMinimalRevisionFetch(interactive);
	}
}
