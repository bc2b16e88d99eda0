/*
 * Holds a path, a revision number and a Revision target that can be read only through getters;
 * NONE is a shared sentinel with a null path and target and revision -1.
 */
package app.commit;

public class RevisionLocation {
	public static final RevisionLocation NONE = new RevisionLocation(null, -1, null);
	private long revision;
	private Revision target;
	private String path;

	public RevisionLocation(String path, long revision, Revision target) {
		this.path = path;
		this.revision = revision;
		this.target = target;
	}

	public String getPath() {
		return path;
	}
	public long getRevision() {
		return revision;
	}

	public Revision getTarget() {
		return target;
	}
	
	/**
	 * NONE, for example, prints as "null@-1=null".
	 */
	public String toString() {
		return getPath() + "@" + getRevision() + "=" + getTarget();
	}

}
