/*
 * Keeps the sync state in a config-format file, all under one "sync" section with the keys
 * revision, direction and error. The setters change only the in-memory config and return this, so
 * calls can be chained. Nothing reaches disk until save, which turns the I/O error into an
 * AppException.
 */
package org.tmatesoft.translator.util;

import java.io.File;

import org.tmatesoft.translator.command.SyncDirection;
import org.tmatesoft.translator.config.TranslatorConfig;

/**
 * Where the last sync of a repository ended: its direction and the SVN revision it reached, kept
 * in the repository's run state file.
 */
public class RepositoryState {

    private static final String SYNC = "sync";

    private final TranslatorConfig file;

    private RepositoryState(TranslatorConfig file) {
        this.file = file;
    }

    public static RepositoryState load(File stateFile) {
        // The absolute form gives a relative bare file name a non-null parent directory.
        return new RepositoryState(TranslatorConfig.open(stateFile, stateFile.getAbsoluteFile().getParentFile()));
    }

    public boolean exists() {
        // Checks the file on disk, not the loaded values, so settings that were never saved do not
        // make this true.
        return file.getFile().isFile();
    }

    public long getRevision() {
        // Gives -1 when no revision has been stored.
        return file.getLong(SYNC, null, "revision", -1);
    }

    public SyncDirection getDirection() {
        String direction = file.getString(SYNC, null, "direction");
        // Direction is stored as the enum constant's name. valueOf throws IllegalArgumentException
        // on any other text.
        return direction == null ? null : SyncDirection.valueOf(direction);
    }

    public RepositoryState setRevision(long revision) {
        file.setLong(SYNC, null, "revision", revision);
        return this;
    }

    public RepositoryState setDirection(SyncDirection direction) {
        file.setString(SYNC, null, "direction", direction.name());
        return this;
    }

    /**
     * A failed sync leaves its error here; a later successful one clears it.
     */
    public RepositoryState setError(Throwable error) {
        if (error == null) {
            file.unset(SYNC, null, "error");
        } else {
            // String.valueOf stores a null message as the text "null" rather than removing the
            // key.
            file.setString(SYNC, null, "error", String.valueOf(error.getMessage()));
        }
        return this;
    }

    public String getError() {
        return file.getString(SYNC, null, "error");
    }

    public void save() {
        try {
            file.save();
        } catch (java.io.IOException e) {
            throw new app.mibelio.errors.AppException("Cannot save '" + file.getFile() + "'", e);
        }
    }
}
