package app.commit;

import app.mibelio.core.GitLocation;

class ForwardingHandler implements UpdateHandler {
	final EmptyDirCreator target;
	final GitLocation location;

	ForwardingHandler(EmptyDirCreator target, GitLocation location) {
		this.target = target;
		this.location = location;
	}

	/**
	 * Only updates that carry a binding cause empty directories to be created at the
	 * revision. All other arguments are ignored.
	 */
	public void onUpdate(TransportType remote, RefName ref, Revision commit, long localCommits, boolean zero, Ancestor binding, long revision, boolean root, boolean dir) {
		if (binding == null) {
			return;
		}

		target.createEmptyDirs(binding, revision, location);
	}

}
