package app.commit;

import app.mibelio.core.SubmoduleEntry;

/**
 * The status of one submodule: its entry, the URL it resolves to, the child's HEAD and the commit
 * of the pinned revision, whether it is ignored and whether the child's layout matches.
 */
public class ChangeNode {

	private final WorkingCopyStatus status;
	private final SubmoduleEntry entry;
	private final SvnUrl actualUrl;
	private final Revision head;
	private final Revision remote;
	private final boolean ignored;
	private final boolean layoutMatches;

	public ChangeNode(WorkingCopyStatus status, SubmoduleEntry entry, SvnUrl actualUrl, Revision head,
	                  Revision remote, boolean ignored, boolean layoutMatches) {
		this.status = status;
		this.entry = entry;
		this.actualUrl = actualUrl;
		this.head = head;
		this.remote = remote;
		this.ignored = ignored;
		this.layoutMatches = layoutMatches;
	}

	public WorkingCopyStatus getStatus() {
		return status;
	}

	public SubmoduleEntry getEntry() {
		return entry;
	}

	public SvnUrl getActualUrl() {
		return actualUrl;
	}

	public Revision getHead() {
		return head;
	}

	public Revision getRemote() {
		return remote;
	}

	public boolean isIgnored() {
		return ignored;
	}

	public boolean isLayoutMatches() {
		return layoutMatches;
	}

	@Override
	public String toString() {
		return status.getSymbol() + " " + status + " " + entry.getName() + " at " + entry.getPath() + " " + actualUrl;
	}
}
