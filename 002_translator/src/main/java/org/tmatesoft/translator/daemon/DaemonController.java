/*
 * Manages a background sync process for one Git repository. start launches a new JVM running MAIN
 * with the daemon argument and writes its pid, findProcess reads the pid back to see whether that
 * process lives, and shutdown stops it and deletes the pid file. serve is the loop that runs
 * inside that process. The pid file, named by the daemon settings or else by the repository
 * layout, is the state these calls share.
 */
package org.tmatesoft.translator.daemon;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.function.LongSupplier;

import org.tmatesoft.translator.cli.StatusReporter;
import org.tmatesoft.translator.command.SyncService;
import org.tmatesoft.translator.command.SyncStrategy;
import org.tmatesoft.translator.config.DaemonSettings;
import org.tmatesoft.translator.config.GitRepositoryHandle;
import org.tmatesoft.translator.git.GitRepository;
import org.tmatesoft.translator.logging.Log;
import org.tmatesoft.translator.util.FileUtil;
import org.tmatesoft.translator.util.TranslatorException;

import app.mibelio.errors.AppException;

/**
 * Starts, serves and stops the sync daemon of one repository, with the daemon settings its
 * configuration holds: the pid file, the idle timeout and the classpath. The daemon is the
 * program's start run with the word "daemon" in a process of its own.
 */
public class DaemonController {

    private static final String MAIN = "org.tmatesoft.translator.cli.Main";

    private final GitRepositoryHandle handle;
    private final GitRepository area;
    private final Map<String, String> environment;
    private final SyncStrategy strategy;
    private final String commandName;

    public DaemonController(GitRepositoryHandle handle, GitRepository area, Map<String, String> environment, SyncStrategy strategy, String commandName) {
        this.handle = handle;
        this.area = area;
        this.environment = environment;
        this.strategy = strategy;
        this.commandName = commandName;
    }

    private DaemonSettings getSettings() {
        return new DaemonSettings(handle.getConfig());
    }

    private File getPidFile() {
        File pidFile = getSettings().getPidFile();
        return pidFile != null ? pidFile : area.getDaemonPidFile();
    }

    /**
     * The running daemon's process, if there is one.
     */
    public Optional<ProcessHandle> findProcess() {
        File pidFile = getPidFile();
        if (!pidFile.isFile()) {
            return Optional.empty();
        }
        try {
            // The file's text, trimmed, must be the pid of a live process; unreadable text, a
            // non-number or a dead process all count as no daemon, so a stale pid file does not
            // block start.
            long pid = Long.parseLong(new String(Files.readAllBytes(pidFile.toPath()), StandardCharsets.UTF_8).trim());
            return ProcessHandle.of(pid).filter(ProcessHandle::isAlive);
        } catch (IOException | NumberFormatException e) {
            return Optional.empty();
        }
    }

    /**
     * Starts the daemon unless it runs already, and writes its pid file.
     */
    public void start() throws TranslatorException {
        if (findProcess().isPresent()) {
            return;
        }
        String java = new File(System.getProperty("java.home"), "bin/java").getPath();
        // The child runs this JVM's java binary with the configured classpath, the daemon word and
        // the repository's absolute directory.
        ProcessBuilder builder = new ProcessBuilder(Arrays.asList(java, "-cp", getSettings().getClasspath(), MAIN, "daemon",
                area.getRepositoryDir().getAbsolutePath()));
        builder.environment().putAll(environment);
        FileUtil.ensureDirectory(area.getLogsDir());
        // The child's output and errors go, merged, to the end of daemon.log, so the logs of
        // earlier runs are kept.
        builder.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(new File(area.getLogsDir(), "daemon.log")));
        try {
            Process process = builder.start();
            FileUtil.ensureDirectory(getPidFile().getParentFile());
            // Written only once the process has started; if starting fails, the exception leaves
            // no pid file and flush is skipped.
            FileUtil.write(getPidFile(), String.valueOf(process.pid()).getBytes(StandardCharsets.UTF_8));
            Log.get().info("%s: started the sync daemon of '%s' (pid %s).", commandName, area.getRepositoryDir(), process.pid());
        } catch (IOException e) {
            throw TranslatorException.wrapWithMessage(e, "%s: cannot start the sync daemon: %s", commandName, e.getMessage());
        }
        strategy.flush();
    }

    /**
     * Stops the daemon, waiting up to timeout milliseconds when asked to; false when it still runs.
     */
    public boolean shutdown(boolean wait, int timeout, StatusReporter stats) {
        Optional<ProcessHandle> process = findProcess();
        if (process.isPresent()) {
            stats.report("%s: stopping the sync daemon (pid %s).", commandName, process.get().pid());
            process.get().destroy();
            if (wait) {
                try {
                    // A timeout or interruption is only logged; the alive check below decides the
                    // result.
                    process.get().onExit().get(timeout, java.util.concurrent.TimeUnit.MILLISECONDS);
                } catch (Exception e) {
                    Log.get().log(e, "The sync daemon did not stop in time.");
                }
            }
            if (process.get().isAlive()) {
                // The pid file is kept while the process lives, so a later call can still find it.
                return false;
            }
        }
        // Reached also when no live daemon was found, which clears a stale pid file.
        getPidFile().delete();
        strategy.flush();
        return true;
    }

    /**
     * The daemon's own loop: a fetch and push request every fetch interval, until as many seconds
     * as the idle timeout pass without a new SVN revision.
     */
    public void serve(SyncService service, LongSupplier latestRevision) {
        // Fetch interval in seconds from [svn], 60 by default, turned into milliseconds for both
        // the sleep and the idle count.
        long interval = handle.getConfig().getInt("svn", null, "fetchInterval", 60) * 1000L;
        int idleTimeout = getSettings().getIdleTimeout();
        long idle = 0;
        long seen = -1;
        while (idleTimeout < 0 || idle < idleTimeout * 1000L) {
            long latest = latestRevision.getAsLong();
            try {
                service.createTask(new DaemonRequest(true, true, null)).run();
            } catch (TranslatorException | AppException e) {
                Log.get().error(e);
            }
            // Idle time grows by one interval for each round whose revision, read before the task,
            // equals the last round's, and resets on any new revision. With a 60 second interval
            // and a 300 second timeout, five unchanged rounds reach 300000 ms and end the loop.
            // The first round compares with -1, so it never counts unless the supplier gives -1.
            idle = latest == seen ? idle + interval : 0;
            seen = latest;
            try {
                Thread.sleep(interval);
            } catch (InterruptedException e) {
                // An interrupt ends the loop at once without deleting the pid file.
                return;
            }
        }
        Log.get().info("The sync daemon of '%s' was idle for %s seconds and stops.", area.getRepositoryDir(), idleTimeout);
        getPidFile().delete();
    }
}
