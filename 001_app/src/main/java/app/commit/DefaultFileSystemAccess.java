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
   * hasConflict is ignored; the config is always asked with a null value and false.
   */
  public boolean allowsUpdate(MibeLioRepository repository, String path,
                              String fileName, boolean hasConflict)
  {
    return repository.getRepoConfig().permitsUpdate(path, null, fileName,
                                                    false);
  }

  public FS getFileSystem()
  {
    // The argument is JGit's cygwinUsed flag; false means Cygwin is not used.
    return FS.detect(Boolean.FALSE);
  }

  public boolean isWritable(File file)
  {
    // The file is ignored: this is false on Windows and true elsewhere.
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
