/*
 * Supplies the default FileSystemAccess: it is always enabled, leaves update permission to the
 * repository config, detects the JGit file system, and reports files as readable and writable only
 * when not running on Windows.
 */
package app.commit;

import java.io.File;

import org.eclipse.jgit.util.FS;

import app.mibelio.core.MibeLioRepository;

class DefaultFileSystemAccess
        implements FileSystemAccess
{

  public boolean isEnabled()
  {
    return true;
  }

  /**
   * The config is asked with a null subsection; hasConflict answers when the key is unset.
   */
  public boolean allowsUpdate(MibeLioRepository repository, String path,
                              String fileName, boolean hasConflict)
  {
    return repository.getRepoConfig().permitsUpdate(path, null, fileName,
                                                    hasConflict);
  }

  public FS getFileSystem()
  {
    return FS.detect(Boolean.FALSE);
  }

  public boolean isWritable(File file)
  {
    // The file argument is not consulted, so the answer depends only on the platform.
    return !MibeLioRepository.isWindows();
  }

  public boolean isReadable(File file)
  {
    return !MibeLioRepository.isWindows();
  }

  DefaultFileSystemAccess()
  {
  }
}
