/*
 * Implements SyncListener by passing the enabled, update, file-system, readable and writable
 * checks to FileSystemAccess.DEFAULT and by writing ref updates and messages to the program log;
 * the other callbacks do nothing.
 */
package org.tmatesoft.translator.command;

import java.io.File;
import java.util.List;

import org.eclipse.jgit.util.FS;
import org.tmatesoft.translator.logging.Log;

import app.commit.FileSystemAccess;
import app.commit.Revision;
import app.commit.SyncListener;
import app.mibelio.core.MibeLioRepository;
import app.mibelio.core.NodeContent;

/**
 * What the engine reports while it syncs a location goes to the program's log; file access is the
 * engine's own.
 */
public class LocationListener implements SyncListener {

    public boolean isEnabled() {
        // Each access check below answers exactly as FileSystemAccess.DEFAULT does.
        return FileSystemAccess.DEFAULT.isEnabled();
    }

    public boolean allowsUpdate(MibeLioRepository repository, String path, String header, boolean newPath) {
        return FileSystemAccess.DEFAULT.allowsUpdate(repository, path, header, newPath);
    }

    public FS getFileSystem() {
        return FileSystemAccess.DEFAULT.getFileSystem();
    }

    public boolean isWritable(File file) {
        return FileSystemAccess.DEFAULT.isWritable(file);
    }

    public boolean isReadable(File file) {
        return FileSystemAccess.DEFAULT.isReadable(file);
    }

    /**
     * A bare mirror has no work tree to apply a file list to.
     */
    public void applyList(MibeLioRepository repository, List entries) {
    }

    /**
     * Open, update, close, relocate and sync events are not logged.
     */
    public void onOpen(MibeLioRepository repository) {
    }

    public void onRefUpdate(MibeLioRepository repository, NodeContent ref, Revision before, Revision after) {
        // Logs the ref with its revision before and after the update.
        Log.get().info("'%s': %s -> %s", ref, before, after);
    }

    public void onUpdate(MibeLioRepository repository, NodeContent ref, boolean certain) {
    }

    public void onClose(MibeLioRepository repository) {
    }

    public void onMessage(MibeLioRepository repository, String message) {
        // The message is passed as the argument to a %s pattern, not as the pattern itself.
        Log.get().info("%s", message);
    }

    public void onRelocate(MibeLioRepository from, MibeLioRepository to) {
    }

    public void onSync(MibeLioRepository repository, boolean available, boolean certain) {
    }
}
