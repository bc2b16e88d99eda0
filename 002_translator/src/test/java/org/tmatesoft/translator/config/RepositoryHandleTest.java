/*
 * Writes settings through a GitRepositoryHandle over a config file inside a temporary repository
 * directory, then saves and releases it. It then opens a second handle on the same file and checks
 * that the values come back, both through the handle's getters and as raw keys in the core, auth
 * and daemon sections.
 */
package org.tmatesoft.translator.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.commit.SvnUrl;

class RepositoryHandleTest {

    @TempDir
    Path tmp;

    @Test
    void configureKeysAreReadBackFromTheFile() {
        File repo = tmp.toFile();
        File configFile = new File(repo, "area/config");
        GitRepositoryHandle written = new GitRepositoryHandle(TranslatorConfig.open(configFile, repo));
        written.reset();
        written.setLogsDir(new File(repo, "area/logs"));
        written.getSvnSettings().setLocation(SvnUrl.fromEncoded("file:///srv/svn/project"));
        written.getSvnSettings().setRevision(42);
        written.getSvnSettings().setGroups(List.of("default"));
        written.getGroupSettings("default").setPasswordsFile(new File(repo, "area/passwd"));
        new DaemonSettings(written.getConfig()).setInfiniteIdleTimeout();
        written.save();
        written.release();

        GitRepositoryHandle read = new GitRepositoryHandle(TranslatorConfig.open(configFile, repo));
        assertEquals("file:///srv/svn/project", read.getSvnUrl().toString());
        assertEquals(42, read.getRevision());
        assertEquals(List.of("default"), read.listGroups());
        TranslatorConfig config = read.getConfig();
        // The logs directory was set as an absolute file under the repository, yet the stored
        // value is the path relative to it.
        assertEquals("area/logs", config.getString("core", null, "logsDir"));
        // getFile resolves the stored relative path against the repository directory passed to
        // open, giving back the absolute file that was set.
        assertEquals(new File(repo, "area/passwd"), config.getFile("auth", "default", "passwords"));
        assertEquals("infinity", config.getString("daemon", null, "idleTimeout"));
    }
}
