/*
 * Maps a Git repository directory onto the translator's file layout. Every translator file lives
 * under a subgit directory inside the repository, and that directory also serves as the
 * configuration directory, with run state kept in subgit/.run. Factories either canonicalize the
 * directory or take it as given, and each path getter builds a new File from the root on every
 * call. Entries this layout does not have, such as hook files and the locks directory, come back
 * as null.
 */
package org.tmatesoft.translator.git;

import java.io.File;
import java.io.IOException;

import org.tmatesoft.translator.command.RepositoryLayout;
import org.tmatesoft.translator.config.RepositoryHandle;
import org.tmatesoft.translator.util.ConfigContext;
import org.tmatesoft.translator.util.OperatingSystem;
import org.tmatesoft.translator.util.ProgramInfo;
import org.tmatesoft.translator.util.TranslatorException;

public class GitRepository implements RepositoryLayout {

    private static final String SUBGIT_NAME = "subgit";
    private static final String LOGS_NAME = "logs";
    private static final String LIB_NAME = "lib";
    private static final String RUN_NAME = ".run";
    private static final String CONFIG_NAME = "config";
    private static final String CONFIG_FILE_NAME = "config";
    private static final String ERROR_NAME = "error";
    private static final String REPORT_NAME = "report";
    private static final String DAEMON_PID_NAME = "daemon.pid";
    private static final String TMP_NAME = "tmp";
    private static final String AUTHORS_NAME = "authors.txt";
    private static final String FORMAT_NAME = "format";
    private static final String INFO_NAME = "info";
    private static final String PASSWD_NAME = "passwd";


    /**
     * Canonicalizes the path before building the layout. An IOException is wrapped in a
     * TranslatorException and thrown without being declared.
     */
    public static GitRepository fromDirectory(File file) {
        // The outer catch hands any Throwable, including the wrapped IOException, to rethrow, so
        // the method can throw the checked TranslatorException without declaring it.
        try {
            File canonical;
            try {
                canonical = file.getCanonicalFile();
                if (canonical == null) {
                    throw TranslatorException.create("'%s' path cannot be resolved.", file);
                }
            } catch (IOException e) {
                throw TranslatorException.wrap(e);
            }

            return create(canonical);
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * Takes the directory as given, with no canonicalization; fromDirectory is the factory that
     * canonicalizes.
     */
    public static GitRepository create(File repository) {
        return new GitRepository(repository);
    }

    protected GitRepository(File newDirectory) {
        this.directory = newDirectory;
    }

    @Override
    public SubGitRepository createContext(ConfigContext context) {
        return SubGitRepository.create(this, context);
    }

    public File getSubgitDir() {
        return new File(getRepositoryDir(), SUBGIT_NAME);
    }

    public File getLogsDir() {
        return new File(getSubgitDir(), LOGS_NAME);
    }

    public File getLibDir() {
        return new File(getSubgitDir(), LIB_NAME);
    }

    public File getRunDir() {
        return new File(getSubgitDir(), RUN_NAME);
    }

    /**
     * The configuration directory is the subgit directory itself, so for a repository at /r the
     * config file is /r/subgit/config and the authors file is /r/subgit/authors.txt.
     */
    public File getConfDir() {
        return getSubgitDir();
    }

    public File getAuthorsFile() {
        return new File(getConfDir(), AUTHORS_NAME);
    }

    public File getConfigFile() {
        return new File(getConfDir(), CONFIG_FILE_NAME);
    }

    private final File directory;

    public File getRepositoryDir() {
        return directory;
    }

    /**
     * Run files sit one level deeper: for /r this file is /r/subgit/.run/config, next to
     * .run/report and .run/info.
     */
    public File getRunConfigFile() {
        return new File(getRunDir(), CONFIG_NAME);
    }

    public File getErrorFile() {
        return new File(getSubgitDir(), ERROR_NAME);
    }

    public File getRunReportFile() {
        return new File(getRunDir(), REPORT_NAME);
    }

    public File getDaemonPidFile() {
        return new File(getSubgitDir(), DAEMON_PID_NAME);
    }

    public File getFormatFile() {
        return new File(getSubgitDir(), FORMAT_NAME);
    }

    public File getRunInfoFile() {
        return new File(getRunDir(), INFO_NAME);
    }

    public File getTmpDir() {
        return new File(getSubgitDir(), TMP_NAME);
    }

    /**
     * The state of the syncs run here: the run directory.
     */
    public File getStateDir() {
        return getRunDir();
    }

    /**
     * The HTTP cache of SVN sessions lives in the temporary directory.
     */
    public File getCacheDir() {
        return new File(getTmpDir(), "cache");
    }

    public File getScriptFile() {
        return new File(getSubgitDir(), ProgramInfo.getInstance().getScriptName());
    }

    /**
     * This layout has no hook files, so callers get null for every operating system.
     */
    public File getPreCommitHookFile(OperatingSystem os) {
        return null;
    }

    public File getDotSubgitDir() {
        return null;
    }

    public File getPostCommitMessageFile() {
        return null;
    }

    public File getPostCommitHookFile(OperatingSystem os) {
        return null;
    }

    /**
     * db sits directly under the repository root, not under subgit, and holds the uuid file that
     * getUuidFile points to.
     */
    public File getDbDir() {
        return new File(getRepositoryDir(), "db");
    }

    public File getLocksDir() {
        return null;
    }

    public File getHooksDir() {
        return null;
    }

    public RepositoryHandle openGitConfig() {
        return GitRepositoryAccess.openGitConfig(this);
    }

    public RepositoryHandle openSvnRepository() {
        return GitRepositoryAccess.openSvnRepository(this);
    }

    public File getUuidFile() {
        return new File(getDbDir(), "uuid");
    }

    @Override
    public File getPasswdFile() {
        return new File(getSubgitDir(), PASSWD_NAME);
    }


    /**
     * T is inferred as an unchecked type at each call site, so the cast and throw let a checked
     * exception escape a method that does not declare it. The declared RuntimeException return
     * only lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
