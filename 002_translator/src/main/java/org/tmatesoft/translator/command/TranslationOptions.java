/*
 * Carries the settings for committing to SVN as final primitives and an enum, so an instance never
 * changes after construction: nine on-off flags, the RevisionMode that chooses the base revision,
 * and a retry count.
 */
package org.tmatesoft.translator.command;

/**
 * What a commit to SVN carries besides its tree, and how it finds its base revision.
 */
public class TranslationOptions {

    private final boolean fileChange;
    private final boolean propertyChange;
    private final boolean commitMessage;
    private final boolean revisionProps;
    private final boolean locking;
    private final boolean author;
    private final boolean date;
    private final boolean autoRevision;
    private final boolean transactional;
    /**
     * LATEST_REVISION bases a commit on the newest SVN revision, METADATA_OF_PARENTS on the
     * revisions its parents were mapped to.
     */
    private final RevisionMode revisionMode;
    /**
     * Stored as given with no range check, so zero or a negative count reaches whatever reads it.
     */
    private final int maxRetries;

    /**
     * Arguments are positional and the first nine are booleans in field order, so swapping two of
     * them still compiles; callers must keep to this order.
     */
    public TranslationOptions(boolean fileChange, boolean propertyChange, boolean commitMessage, boolean revisionProps,
            boolean locking, boolean author, boolean date, boolean autoRevision, boolean transactional,
            RevisionMode revisionMode, int maxRetries) {
        this.fileChange = fileChange;
        this.propertyChange = propertyChange;
        this.commitMessage = commitMessage;
        this.revisionProps = revisionProps;
        this.locking = locking;
        this.author = author;
        this.date = date;
        this.autoRevision = autoRevision;
        this.transactional = transactional;
        this.revisionMode = revisionMode;
        this.maxRetries = maxRetries;
    }

    public boolean isFileChangeEnabled() {
        return fileChange;
    }

    public boolean isPropertyChangeEnabled() {
        return propertyChange;
    }

    public boolean isCommitMessageEnabled() {
        return commitMessage;
    }

    public boolean isRevisionPropsEnabled() {
        return revisionProps;
    }

    public boolean isLockingEnabled() {
        return locking;
    }

    public boolean isAuthorEnabled() {
        return author;
    }

    public boolean isDateEnabled() {
        return date;
    }

    public boolean isAutoRevisionEnabled() {
        return autoRevision;
    }

    public boolean isTransactionalEnabled() {
        return transactional;
    }

    public RevisionMode getRevisionMode() {
        return revisionMode;
    }

    public int getMaxRetries() {
        return maxRetries;
    }
}
