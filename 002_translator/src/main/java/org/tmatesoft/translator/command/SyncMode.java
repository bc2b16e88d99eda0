package org.tmatesoft.translator.command;

import java.io.File;

import org.tmatesoft.translator.config.GitRepositoryHandle;
import org.tmatesoft.translator.logging.Log;

/**
 * Hears what a sync does: the run and each location starting and ending, backups, and every commit
 * mapped to an SVN revision. Every event is ignored unless a mode takes it up.
 */
public interface SyncMode {

    /**
     * Logs the run, its locations and each mapping.
     */
    SyncMode DEFAULT = new SyncMode() {
        public void syncStarted(GitRepositoryHandle handle, SyncDirection direction, long revision) {
            Log.get().info("Sync %s started at SVN revision %s.", direction, revision);
        }

        public void syncFinished(long revision, GitRepositoryHandle handle) {
            Log.get().info("Sync finished at SVN revision %s.", revision);
        }

        public void locationStarted(GitRepositoryHandle handle, SyncLocation location, File gitDirectory) {
            Log.get().info("Location '%s' at '%s'.", location.getName(), gitDirectory);
        }

        public void record(MappingEvent event) {
            Log.get().info("Mapped %s.", event);
        }
    };

    SyncMode NONE = new SyncMode() {
    };

    /**
     * A session that only reads what is already mirrored.
     */
    SyncMode SNAPSHOT = new SyncMode() {
    };

    default void syncStarted(GitRepositoryHandle handle, SyncDirection direction, long revision) {
    }

    default void syncFinished(long revision, GitRepositoryHandle handle) {
    }

    default void onBackup(BackupDirectory backup) {
    }

    default void onRestore(BackupDirectory backup) {
    }

    default void locationStarted(GitRepositoryHandle handle, SyncLocation location, File gitDirectory) {
    }

    default void locationFinished() {
    }

    default void record(MappingEvent event) {
    }
}
