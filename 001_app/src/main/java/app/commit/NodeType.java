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
}
