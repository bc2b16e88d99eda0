package app.commit;

/**
 * Describes type of data (file, folder, etc.) of an entity.
 */
public enum  NodeType
{
	/**
	 * Not a directory, a symlink, or otherwise interesting.
	 */
	FILE( false ),

	/**
	 * A directory.
	 */
	TREE( true ),

	/**
	 * A symbolic link.
	 */
	SYMLINK( false ),

	/**
	 * A submodule carrying link to an external repository.
	 */
	GITLINK( false ),

	/**
	 * Nonexistent.
	 */
	MISSING( false );

	private final boolean directory;

	NodeType(boolean directory) {
		this.directory = directory;
	}

	/**
	 * Only TREE is a directory.
	 */
	public boolean isDirectory() {
		return this.directory;
	}

	/**
	 * The negation of isDirectory, so SYMLINK, GITLINK and MISSING also count as files.
	 */
	public boolean isFile() {
		return !this.directory;
	}

	/**
	 * The Git file mode of this type; executable files share FILE's type.
	 */
	public org.eclipse.jgit.lib.FileMode getMode() {
		switch (this) {
		case FILE: return org.eclipse.jgit.lib.FileMode.REGULAR_FILE;
		case TREE: return org.eclipse.jgit.lib.FileMode.TREE;
		case SYMLINK: return org.eclipse.jgit.lib.FileMode.SYMLINK;
		case GITLINK: return org.eclipse.jgit.lib.FileMode.GITLINK;
		default: return org.eclipse.jgit.lib.FileMode.MISSING;
		}
	}

	/**
	 * The SVN node kind this type is sent as: a directory, a file, or nothing.
	 */
	public org.tmatesoft.svn.core.SVNNodeKind getKind() {
		if (this == MISSING) {
			return org.tmatesoft.svn.core.SVNNodeKind.NONE;
		}
		return directory ? org.tmatesoft.svn.core.SVNNodeKind.DIR : org.tmatesoft.svn.core.SVNNodeKind.FILE;
	}
}
