/*
 * Collects the locations taking part in one sync run and the SVN revision it reached. complete
 * then writes them as a short text report to the file the Git repository layout names, creating
 * that file's directory first.
 */
package org.tmatesoft.translator.core;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.tmatesoft.translator.cli.CommandOptions;
import org.tmatesoft.translator.command.SyncDirection;
import org.tmatesoft.translator.git.GitRepository;
import org.tmatesoft.translator.util.FileUtil;

/**
 * One sync run: the locations it takes part in and their direction. When the run completes, its
 * report is written to the layout's run report file.
 */
public class SyncSession {

    private final GitRepository layout;
    /**
     * Insertion order keeps the report lines in registration order; registering a name again
     * replaces its direction in place.
     */
    private final Map<String, SyncDirection> locations = new LinkedHashMap<String, SyncDirection>();
    /**
     * Stays -1 in the report when setRevision is never called.
     */
    private long revision = -1;

    private SyncSession(GitRepository layout) {
        this.layout = layout;
    }

    /**
     * The options are not read.
     */
    public static SyncSession create(CommandOptions options, GitRepository layout) {
        return new SyncSession(layout);
    }

    public void register(String name, SyncDirection direction) {
        locations.put(name, direction);
    }

    public void setRevision(long revision) {
        this.revision = revision;
    }

    public void complete() {
        StringBuilder report = new StringBuilder();
        // The first line reads, for example, "completed <date> at revision 42"; one "name
        // direction" line per location follows.
        report.append("completed ").append(new Date()).append(" at revision ").append(revision).append('\n');
        for (Map.Entry<String, SyncDirection> location : locations.entrySet()) {
            report.append(location.getKey()).append(' ').append(location.getValue()).append('\n');
        }
        File file = layout.getRunReportFile();
        FileUtil.ensureDirectory(file.getParentFile());
        FileUtil.write(file, report.toString().getBytes(StandardCharsets.UTF_8));
    }
}
