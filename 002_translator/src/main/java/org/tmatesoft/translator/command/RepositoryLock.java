/*
 * Holds an exclusive java.nio file lock, polling tryLock every 100 ms until the timeout passes;
 * the RandomAccessFile stays open while the lock is held, because closing its channel drops the
 * lock.
 */
package org.tmatesoft.translator.command;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;

import org.tmatesoft.translator.util.TranslatorException;

/**
 * An exclusive lock on a repository, held through a lock file that other processes lock too.
 */
public class RepositoryLock {

    private final File file;
    private final RandomAccessFile channel;
    private final FileLock lock;

    private RepositoryLock(File file, RandomAccessFile channel, FileLock lock) {
        this.file = file;
        this.channel = channel;
        this.lock = lock;
    }

    /**
     * Waits up to timeout milliseconds for the lock; null when another holder keeps it longer.
     */
    public static RepositoryLock acquire(File file, long timeout) throws TranslatorException {
        try {
            // Creates the lock file's directory on first use; if that fails, the RandomAccessFile
            // constructor throws and the error is wrapped.
            file.getParentFile().mkdirs();
            RandomAccessFile channel = new RandomAccessFile(file, "rw");
            long end = System.currentTimeMillis() + timeout;
            while (true) {
                FileLock lock;
                try {
                    lock = channel.getChannel().tryLock();
                } catch (OverlappingFileLockException e) {
                    lock = null;
                }
                if (lock != null) {
                    return new RepositoryLock(file, channel, lock);
                }
                // With timeout 0 only one attempt is made; with 250 the tries come near 0, 100,
                // 200 and 300 ms before null is returned.
                if (System.currentTimeMillis() >= end) {
                    channel.close();
                    return null;
                }
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            throw TranslatorException.wrap(e);
        }
    }

    public void release() {
        try {
            lock.release();
            channel.close();
        } catch (IOException e) {
            throw new IllegalStateException("Cannot release the lock on '" + file + "'", e);
        }
    }
}
