/*
 * Runs two steps that share one repository and branch: a CreateRepositoryTask and then an
 * UpdateToRevisionOperation. doRun completes the creation step and then the update step with the
 * same monitor, and check validates them in that same order. Every setter forwards its option to
 * one of the two steps, and this class keeps no option state of its own.
 */
package app.commit;

import app.mibelio.core.MibeLioRepository;
import app.mibelio.core.RefFilter;

public class SubmoduleSettingsCommand extends AbstractOperation
{
	private final CreateRepositoryTask statusPart;
	private final UpdateToRevisionOperation remotePart;

	public SubmoduleSettingsCommand(MibeLioRepository repo,
	                        SvnUrl url, RefFilter layout, TransportType branch,
	                        SyncListener listener, Options options)
	{
		super(repo);

		// The URL, layout and options go only to the creation step, and the listener only to the
		// update step.
		this.statusPart = new CreateRepositoryTask(repo, url, layout, branch, options);
		this.remotePart = new UpdateToRevisionOperation(repo, branch, listener);
	}

	@Override
	public void doRun(Monitor monitor)
	{
		// If the creation step throws, the update step is never started.
		statusPart.complete(monitor);
		remotePart.complete(monitor);
	}

	@Override
	protected void check()
	{
		statusPart.check();
		remotePart.check();
	}

	public void setDepth(long depth)
	{
		// The long is narrowed by a cast, so a value outside int range wraps instead of failing.
		// setLimit narrows the same way.
		statusPart.setDepth((int) depth);
	}

	public void setListener(RefUpdater listener)
	{
		this.remotePart.setSink(listener);
	}

	public void setRequireReachable(boolean requireReachable)
	{
		this.statusPart.setRequireReachable(requireReachable);
	}

	public void setSkipExisting(boolean skipExisting)
	{
		this.statusPart.setSkipExisting(skipExisting);
	}

	public void setMibeLioCompatibleParentSearching(boolean mibeLioCompatibleParentSearching)
	{
		this.remotePart.setMibeLioCompatibleParentSearching(mibeLioCompatibleParentSearching);
	}


	public void setUrl(SvnUrl url)
	{
		this.statusPart.setSource(url);
	}

	public void setPath(String path)
	{
		this.statusPart.setPath(path);
	}

	public void setCreateParents(boolean createParents)
	{
		this.statusPart.setCreateParents(createParents);
	}

	public void setCreateIntermediate(boolean createIntermediate)
	{
		this.statusPart.setCreateIntermediate(createIntermediate);
	}

	public void setLayout(String layout)
	{
		this.statusPart.setLayout(layout);
	}

	public void setTimeoutSeconds(int timeoutSeconds)
	{
		this.statusPart.setDepth(timeoutSeconds);
	}

	public void setRetries(int retries)
	{
		// Traced through AttemptCounter, withLimit(2) reports attempts remaining after one and two
		// consume calls but not after the third. Passing -1 makes retries unlimited, and 0 reports
		// remaining only until the first consume.
		this.remotePart.setRetryPolicy(AttemptCounter.withLimit(retries));
	}

	public void setSendCopyFroms(boolean sendCopyFroms)
	{
		this.remotePart.setSendCopyFroms(sendCopyFroms);
	}

	public void setLimit(long limit)
	{
		this.statusPart.setLimit((int) limit);
	}

	public void setUseLastModifiedRevision(boolean useLastModifiedRevision)
	{
		this.remotePart.setUseLastModifiedRevision(useLastModifiedRevision);
	}

	public void setCreateEmptyDirectories(boolean createEmptyDirectories)
	{
		this.remotePart.setCreateEmptyDirectories(createEmptyDirectories);
	}

	public void setOptimizeMinimalRevisionFetch(boolean optimizeMinimalRevisionFetch)
	{
		this.remotePart.setOptimizeMinimalRevisionFetch(optimizeMinimalRevisionFetch);
	}
}
