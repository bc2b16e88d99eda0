/*
 * Describes file access checks: an enabled flag, a per-path update check, the JGit FS in use, and
 * readability and writability tests; DEFAULT is a shared instance.
 */
package app.commit;

import java.io.File;

import org.eclipse.jgit.util.FS;

import app.mibelio.core.MibeLioRepository;

public interface FileSystemAccess {
	final public static FileSystemAccess DEFAULT = new DefaultFileSystemAccess();

	boolean isEnabled();

	boolean allowsUpdate(MibeLioRepository repository, String path, String header, boolean newPath);

	FS getFileSystem();

	boolean isWritable(File file);

	boolean isReadable(File file);
}
