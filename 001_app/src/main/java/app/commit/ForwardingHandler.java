package app.commit;

import app.mibelio.core.GitLocation;

class ForwardingHandler implements UpdateHandler {
	final EmptyDirCreator target;
	final GitLocation ref;

	ForwardingHandler(EmptyDirCreator target, GitLocation location) {
		this.target = target;
		this.ref = location;
	}

	/**
	 * Only updates that carry a submodule target cause empty directories to be created at
	 * targetRev. All other arguments are ignored.
	 */
	public void onUpdate(TransportType type, RefName refName, Revision revision, long rev, boolean flag, Ancestor submodule, long targetRev, boolean flag1, boolean flag2) {
		if (submodule == null) {
			return;
		}

		target.createEmptyDirs(submodule, targetRev, ref);
	}

}
