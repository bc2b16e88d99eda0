/*
 * Holds one push's settings, fixed by the constructor and read through getters. SyncLocation.push
 * copies failFast, forceCreate, overwrite, keepTags, createBranch, checkLocal and skipMergeInfo
 * onto the engine's PushOperation. It also skips any branch whose name the paths list does not
 * contain. Passing any PushOptions there, rather than null, tells push that the caller already
 * holds the repository lock, so it takes none itself. With null, every switch keeps the
 * PushOperation default except createRemoteDirs, which push sets to true.
 */
package org.tmatesoft.translator.command;

import java.util.List;

import core.sync.engine.api.model.ConnectionMode;
import core.sync.engine.api.model.HistoryMode;

import org.tmatesoft.translator.sync.hooks.SvnCommitHook;

/**
 * How one location pushes to SVN: the refs to send (null: every mirrored branch and tag), the
 * push switches in the order the engine's push takes them, the commit hook and the batch size.
 */
public class PushOptions {

    /**
     * Each branch's RefName.getName() is matched against this list with List.contains; an empty
     * list, unlike null, skips every branch, so the push adds nothing.
     */
    private final List paths;
    private final boolean failFast;
    private final boolean forceCreate;
    private final boolean createRemoteDirs;
    private final boolean overwrite;
    private final boolean keepTags;
    private final boolean createBranch;
    private final boolean checkLocal;
    private final ConnectionMode connectionMode;
    private final HistoryMode historyMode;
    private final SvnCommitHook hook;
    private final RevisionMode revisionMode;
    private final int batchSize;
    private final boolean skipMergeInfo;
    private final boolean createRemote;

    /**
     * All fifteen arguments are positional and nine of them are booleans, so two swapped flags
     * still compile; the order matches the fields above.
     */
    public PushOptions(List paths, boolean failFast, boolean forceCreate, boolean createRemoteDirs, boolean overwrite,
            boolean keepTags, boolean createBranch, boolean checkLocal, ConnectionMode connectionMode,
            HistoryMode historyMode, SvnCommitHook hook, RevisionMode revisionMode, int batchSize, boolean skipMergeInfo,
            boolean createRemote) {
        this.paths = paths;
        this.failFast = failFast;
        this.forceCreate = forceCreate;
        this.createRemoteDirs = createRemoteDirs;
        this.overwrite = overwrite;
        this.keepTags = keepTags;
        this.createBranch = createBranch;
        this.checkLocal = checkLocal;
        this.connectionMode = connectionMode;
        this.historyMode = historyMode;
        this.hook = hook;
        this.revisionMode = revisionMode;
        this.batchSize = batchSize;
        this.skipMergeInfo = skipMergeInfo;
        this.createRemote = createRemote;
    }

    /**
     * Returns the stored list itself, so a caller that changes it alters later pushes too.
     */
    public List getPaths() {
        return paths;
    }

    public boolean isFailFast() {
        return failFast;
    }

    public boolean isForceCreate() {
        return forceCreate;
    }

    public boolean isCreateRemoteDirs() {
        return createRemoteDirs;
    }

    public boolean isOverwrite() {
        return overwrite;
    }

    public boolean isKeepTags() {
        return keepTags;
    }

    public boolean isCreateBranch() {
        return createBranch;
    }

    public boolean isCheckLocal() {
        return checkLocal;
    }

    public ConnectionMode getConnectionMode() {
        return connectionMode;
    }

    public HistoryMode getHistoryMode() {
        return historyMode;
    }

    public SvnCommitHook getHook() {
        return hook;
    }

    public RevisionMode getRevisionMode() {
        return revisionMode;
    }

    public int getBatchSize() {
        return batchSize;
    }

    public boolean isSkipMergeInfo() {
        return skipMergeInfo;
    }

    public boolean isCreateRemote() {
        return createRemote;
    }
}
