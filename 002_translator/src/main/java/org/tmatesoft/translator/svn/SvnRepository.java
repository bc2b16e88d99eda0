/*
 * Maps an SVN repository directory onto the translator's file layout. Hooks, db, locks and conf
 * come straight from the repository root, while translator files live under subgit, with run state
 * in subgit/.run. An instance is built from a path, either directly or canonically, or found from
 * a Git repository by reading its configuration and resolving its single SVN remote to a local
 * directory. Path getters only build File objects, while openGitConfig and openSvnRepository hand
 * the layout to SvnRepositoryAccess. Failures inside the factories surface as undeclared checked
 * exceptions through rethrow.
 */
package org.tmatesoft.translator.svn;

import org.tmatesoft.translator.config.GitConfigFile;
import org.tmatesoft.translator.config.SvnRemote;
import org.tmatesoft.translator.config.SvnRemoteFormat;
import org.tmatesoft.translator.config.SvnRemotePathFormat;
import org.tmatesoft.translator.git.GitStorage;
import app.commit.SvnUrl;
import app.mibelio.errors.AppException;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.io.fs.FSFS;
import org.tmatesoft.svn.core.internal.util.SVNEncodingUtil;
import org.tmatesoft.svn.core.internal.util.SVNPathUtil;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.translator.command.ConfigFactory;
import org.tmatesoft.translator.command.RepositoryLayout;
import org.tmatesoft.translator.config.RepositoryHandle;
import org.tmatesoft.translator.util.ConfigContext;
import org.tmatesoft.translator.util.InvalidRepositoryException;
import org.tmatesoft.translator.util.OperatingSystem;
import org.tmatesoft.translator.util.ProgramInfo;
import org.tmatesoft.translator.util.TranslatorException;

public class SvnRepository implements RepositoryLayout
{
  private static final String HOOKS_DIR = "hooks";
  private static final String DB_DIR = "db";
  private static final String LOCKS_DIR = "locks";

  private static final String SUBGIT_NAME = "subgit";
  private static final String DOT_SUBGIT_NAME = ".subgit";
  private static final String LOGS_NAME = "logs";
  private static final String LIB_NAME = "lib";
  private static final String CONF_NAME = "conf";
  private static final String RUN_NAME = ".run";

  public static final String PRE_COMMIT_HOOK = "pre-commit";
  public static final String POST_COMMIT_HOOK = "post-commit";
  public static final String START_COMMIT_HOOK = "start-commit";

  private static final String SUBGIT_CONF_NAME = "subgit.conf";
  private static final String CONFIG_NAME = "config";
  private static final String INFO_NAME = "info";
  private static final String ERROR_NAME = "error";
  private static final String REPORT_NAME = "report";
  private static final String DAEMON_PID_NAME = "daemon.pid";
  private static final String FORMAT_NAME = "format";
  private static final String TMP_NAME = "tmp";
  private static final String AUTHORS_NAME = "authors.txt";
  private static final String UUID_NAME = "uuid";

  /**
   * Resolves the path canonically. An IOException is wrapped in a TranslatorException and thrown
   * without being declared.
   */
  public static SvnRepository fromCanonicalPath(File path)
  {
    // Canonicalizing resolves symbolic links and '..', so two spellings of one repository give the
    // same layout. The outer catch passes the wrapped IOException on without declaring it.
    try
    {
      try
      {
        File file = path.getCanonicalFile();
        if (file != null)
        {
          return fromAbsolutePath(file);
        }
        throw TranslatorException.create("Failed to resolve svn repository path '%s'", path);
      }
      catch(IOException e)
      {
        throw TranslatorException.wrap(e);
      }
    }
    catch (Throwable throwable)
    {
      throw rethrow(throwable);
    }
  }

  public static SvnRepository fromAbsolutePath(File path)
  {
    // A relative path such as repo, run from /home, becomes /home/repo, while '..' and links are
    // kept as written.
    path = path.getAbsoluteFile();
    return new SvnRepository(path);
  }

  public static SvnRepository fromGitRepository(File path)
  {
    try
    {
      GitStorage storage = null;
      try
      {
        // The storage is opened first and closed in the finally block on every exit, including the
        // checks below that throw.
        storage = GitStorage.open(path, new ConfigFactory(), null);
        GitConfigFile config = storage.getConfig();
        config.load();

        File globalConfigFile = config.file().getFile();
        // The configuration file must exist and be readable. The unreadable case names the user
        // from user.name when that property is set.
        if(!globalConfigFile.isFile())
        {
          String message = "Invalid git repository configuration: configuration file '%s' is missing";
          throw new InvalidRepositoryException(path, message, globalConfigFile);
        }
        if(!globalConfigFile.canRead())
        {
          String user = System.getProperty("user.name", null);
          if(user == null)
          {
            String message = "Invalid git repository configuration: not enough permissions to read configuration file '%s'";
            throw new InvalidRepositoryException(path, message, globalConfigFile);
          }
          String message = "Invalid git repository configuration: not enough permissions to read configuration file '%s' for user %s";
          throw new InvalidRepositoryException(path, message, globalConfigFile, user);
        }

        Collection<SvnRemote> remoteRepos = config.remotes().getSvnRemotes();
        // Exactly one SVN remote is accepted; zero and several each get their own error.
        if(remoteRepos.size() == 0)
        {
          String message = "Invalid git repository configuration: no svn repository specified";
          throw new InvalidRepositoryException(path, message);
        }
        if(remoteRepos.size() != 1)
        {
          String message = "Invalid git repository configuration: multiple svn repositories synchronized";
          throw new InvalidRepositoryException(path, message);
        }

        SvnRemote remoteRepo = remoteRepos.iterator().next();
        SvnRemoteFormat format = remoteRepo.getFormat();
        SvnUrl url = remoteRepo.getUrl();

        File remoteFile = null;
        // For a path format, the path is looked up by "translator", the remote's id and "path". A
        // relative result is resolved against the Git directory.
        if(format instanceof SvnRemotePathFormat)
        {
          String id = remoteRepo.getName();
          String property = "path";
          String translator = "translator";
          GitConfigFile gitConfig = storage.getConfig();
          String repo = gitConfig.values().getString(translator, id, property);
          if(repo == null)
          {
            String message = "Invalid git repository configuration: no svn repository specified";
            throw new InvalidRepositoryException(path, message);
          }
          // For example, a path of ../svn with the Git directory /g gives /g/../svn, which the
          // canonical lookup below turns into /svn.
          remoteFile = SVNPathUtil.isAbsolute(repo) ? new File(repo) : new File(path, repo);
        }
        else if(url != null)
        {
          // Without a path format only file URLs are accepted, because the result has to be a
          // local directory; any other protocol is rejected.
          if(!url.getProtocol().startsWith("file"))
          {
            String message = "Invalid svn repository path specified: %s";
            throw new InvalidRepositoryException(path, message, url);
          }
          remoteFile = resolveLocalRepository(path, url.getUrl());
        }
        else
        {
          String message = "Could not find synchronized svn repository for git repository at %s";
          throw new InvalidRepositoryException(path, message, path);
        }

        // The resolved directory is canonicalized and must then exist; otherwise the error names
        // the path as it was before canonicalization.
        SvnRepository result = SvnRepository.fromCanonicalPath(remoteFile);
        if(!result.getRepositoryDir().exists())
        {
          String message = "Non-existent svn repository path specified: '%s'";
          throw new InvalidRepositoryException(path, message, remoteFile);
        }
        return result;
      }
      catch (AppException e)
      {
        throw TranslatorException.wrap(e);
      }
      finally
      {
        if(storage != null)
        {
          storage.close();
        }
      }
    }
    catch (Throwable throwable)
    {
      throw rethrow(throwable);
    }
  }

  private static File resolveLocalRepository(File gitDir, SVNURL url)
  {
    try
    {
      String host = url.getHost();
      // An empty host, or localhost in any letter case, counts as local. Any other host is refused
      // except on Windows, where it becomes a UNC share.
      boolean isHostName = !"".equals(host) && !"localhost".equalsIgnoreCase(host);

      if(!SVNFileUtil.isWindows && isHostName)
      {
        String message = "Local URL '%s' contains unsupported hostname";
        throw new InvalidRepositoryException(gitDir, message, url.toDecodedString());
      }

      String encodedPath = url.getURIEncodedPath();
      String repoPath = SVNEncodingUtil.uriDecode(encodedPath);
      String hostname = isHostName ? host : null;
      // A null result means no repository root was found for the path, and that is reported with
      // the decoded URL.
      String repo = FSFS.findRepositoryRoot(hostname, repoPath);
      if(repo == null)
      {
        String message = "Failed to find Subversion repository by local URL '%s'";
        throw new InvalidRepositoryException(gitDir, message, url.toDecodedString());
      }

      // Turn a "C|/path" drive form back into "C:/path"
      String repoFixedColon = repo.replaceFirst("\\|", "\\:");
      // With a host, the result is \\host joined with the repository path, for example
      // \\srv\repos\proj; without one, the fixed path is made absolute.
      return isHostName ? new File("\\\\" + host, repoFixedColon).getAbsoluteFile() : new File(repoFixedColon).getAbsoluteFile();
    }
    catch (Throwable throwable)
    {
      throw rethrow(throwable);
    }
  }

  private final File repositoryDir;

  /**
   * The constructor is private, so every instance comes from one of the three factories.
   */
  private SvnRepository(File repositoryDir)
  {
    this.repositoryDir = repositoryDir;
  }

  public SvnContext createContext(ConfigContext context)
  {
    return SvnContext.create(this, context);
  }

  public File getRepositoryDir()
  {
    return repositoryDir;
  }

  public File getSubgitDir()
  {
    return new File(getRepositoryDir(), SUBGIT_NAME);
  }

  public File getRunDir()
  {
    return new File(getSubgitDir(), RUN_NAME);
  }

  /**
   * Unlike the Git layout, configuration sits in the repository's own conf directory, so the
   * config file is conf/subgit.conf and the authors file is conf/authors.txt.
   */
  public File getConfDir()
  {
    return new File(getRepositoryDir(), CONF_NAME);
  }

  /**
   * .subgit sits next to subgit, directly under the repository root.
   */
  public File getDotSubgitDir()
  {
    return new File(getRepositoryDir(), DOT_SUBGIT_NAME);
  }

  public File getLogsDir()
  {
    return new File(getSubgitDir(), LOGS_NAME);
  }

  public File getDaemonPidFile()
  {
    return new File(getSubgitDir(), DAEMON_PID_NAME);
  }

  public File getLibDir()
  {
    return new File(getSubgitDir(), LIB_NAME);
  }

  public File getRunConfigFile()
  {
    return new File(getRunDir(), CONFIG_NAME);
  }

  public File getRunInfoFile()
  {
    return new File(getRunDir(), INFO_NAME);
  }

  public File getConfigFile()
  {
    return new File(getConfDir(), SUBGIT_CONF_NAME);
  }

  public File getErrorFile()
  {
    return new File(getSubgitDir(), ERROR_NAME);
  }

  public File getRunReportFile()
  {
    return new File(getRunDir(), REPORT_NAME);
  }

  public File getAuthorsFile()
  {
    return new File(getConfDir(), AUTHORS_NAME);
  }

  public File getHooksDir()
  {
    return new File(getRepositoryDir(), HOOKS_DIR);
  }

  public File getDbDir()
  {
    return new File(getRepositoryDir(), DB_DIR);
  }

  public File getLocksDir()
  {
    return new File(getRepositoryDir(), LOCKS_DIR);
  }

  /**
   * The post-commit message file sits among the hooks, at hooks/POST_COMMIT_MESSAGE.
   */
  public File getPostCommitMessageFile()
  {
    return new File(getHooksDir(), "POST_COMMIT_MESSAGE");
  }

  public File getPreCommitHookFile(OperatingSystem os)
  {
    return getHookFile(PRE_COMMIT_HOOK, os);
  }

  public File getStartCommitHookFile(OperatingSystem os)
  {
    return getHookFile(START_COMMIT_HOOK, os);
  }

  public File getPostCommitHookFile(OperatingSystem os)
  {
    return getHookFile(POST_COMMIT_HOOK, os);
  }

  /**
   * Only WINDOWS adds .cmd, so pre-commit becomes hooks/pre-commit.cmd there and stays
   * hooks/pre-commit on every other system.
   */
  public File getHookFile(String hook, OperatingSystem os)
  {
    if(os == OperatingSystem.WINDOWS)
    {
      hook += ".cmd";
    }
    return new File(getHooksDir(), hook);
  }

  public File getFormatFile()
  {
    return new File(getSubgitDir(), FORMAT_NAME);
  }

  public File getScriptFile()
  {
    return new File(getSubgitDir(), ProgramInfo.getInstance().getScriptName());
  }

  public File getTmpDir()
  {
    return new File(getSubgitDir(), TMP_NAME);
  }

  public RepositoryHandle openGitConfig()
  {
    return SvnRepositoryAccess.openGitConfig(this);
  }

  public RepositoryHandle openSvnRepository()
  {
    return SvnRepositoryAccess.openSvnRepository(this);
  }

  public File getUuidFile()
  {
    return new File(getDbDir(), UUID_NAME);
  }

  /**
   * This layout has no password file and returns null.
   */
  public File getPasswdFile()
  {
    return null;
  }

  /**
   * The unchecked cast to the inferred T lets a caught checked exception leave the factories
   * without a throws clause.
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
      throw (T) throwable;
  }
}
