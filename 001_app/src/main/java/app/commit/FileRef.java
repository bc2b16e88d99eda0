/*
 * Holds a directory and a file name, both fixed at construction and read back through two getters.
 */
package app.commit;

import java.io.File;

public class FileRef
{
	private final File directory;
	private final String name;

	public FileRef(File directory, String name)
	{
		this.directory = directory;
		this.name = name;
	}

	public File getDirectory()
	{
		return directory;
	}

	public String getName()
	{
		return name;
	}
}
