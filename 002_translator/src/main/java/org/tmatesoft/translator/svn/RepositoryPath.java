/*
 * Describes one path of an SVN repository and converts it into the forms other code needs: a URL
 * path, a Git-style relative path and a File under the context's base directory. URL and
 * repository details are read from the shared settings.
 */
package org.tmatesoft.translator.svn;

import java.io.File;

import org.tmatesoft.translator.command.RepositoryPaths;

public class RepositoryPath
{
  final SvnContext context;
  private final String path;
  private final String relativePath;
  private final RepositoryPaths settings;

  RepositoryPath(SvnContext context, String path, String relativePath, RepositoryPaths settings)
  {
    this.context = context;
    this.path = path;
    this.relativePath = relativePath;
    this.settings = settings;
  }

  public String getPath()
  {
    return path;
  }

  public String getUrlPath()
  {
    return toUrlPath(settings.getPath());
  }

  /**
   * An empty path becomes "/" and platform separators become '/', so on Windows trunk\lib gives
   * trunk/lib.
   */
  private String toUrlPath(String path)
  {
    return path.length() == 0 ? "/" : path.replace(File.separatorChar, '/');
  }

  public String getRelativePath()
  {
    return toGitPath(relativePath);
  }

  public File getFile()
  {
    return new File(context.getBaseDirectory(), relativePath);
  }

  /**
   * An empty path becomes ".", so the base directory itself is addressed.
   */
  private String toGitPath(String path)
  {
    return path.length() == 0 ? "." : path.replace(File.separatorChar, '/');
  }

  public String getUrl()
  {
    return settings.getUrl();
  }

  public String getRootPath()
  {
    return settings.getRootPath();
  }

  public String getRepoName()
  {
    return settings.getRepoName();
  }

  public String getRepoUuid()
  {
    return settings.getRepoUuid();
  }
}
