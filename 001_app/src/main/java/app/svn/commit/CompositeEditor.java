/*
 * Fans one stream of editor calls out to a list of ChangeEntry objects, each wrapping one
 * ChangeInfo and its own editor, so that several changes can be replayed against a shared tree
 * walk. currentPath is lengthened by applyChange and applyChangeRange and shortened by
 * closeEntries and abortEntries, so those calls must come in matching pairs. currentRoot is set by
 * openNode, openCopiedNode and openCopiedNodeAt, and findEntryIndex joins it into path lookups.
 * findEntryIndex maps a path to the entry whose change log records that path or its nearest
 * recorded ancestor, and most path-scoped calls dispatch only from that entry onward, with
 * entryStack positioned at that index during the dispatch and reset to -1 afterwards.
 */
package app.svn.commit;

import app.commit.Ancestor;
import app.commit.RefUpdater;
import app.commit.ReposSession;
import app.commit.Revision;
import app.commit.SvnConfigView;
import app.mibelio.core.BranchRef;
import app.svn.commit.ChangeInfo;
import app.svn.commit.ChangeRecord;
import app.mibelio.core.ConversionListener;
import app.mibelio.core.MibeLioRepository;
import app.mibelio.core.PathUtil;
import app.mibelio.core.AppLogger;
import app.mibelio.core.OperationLogger;
import app.mibelio.core.PathIndex;
import app.svn.commit.RecordObserver;
import app.mibelio.core.filter.FilterSet;
import app.mibelio.core.filter.PropertyRules;
import app.mibelio.core.notify.ChangeNotifier;
import app.mibelio.errors.AppException;
import app.mibelio.errors.ErrorCode;
import app.mibelio.errors.JoinCheckException;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import org.eclipse.jgit.lib.ObjectId;
import org.tmatesoft.svn.core.SVNPropertyValue;

public class CompositeEditor extends AbstractEditor implements EditorHandler {

    final MibeLioRepository repo;
    final BranchRef branch;
    final boolean compatibleParentSearching;
    final boolean fetchProperties;
    final boolean fetchContents;
    final boolean fetchDeletions;
    final boolean fetchFullHistory;
    final boolean followCopies;
    final String branchKey;

    final ReposSession session;
    /**
     * Holds ChangeEntry objects in the order addEntry received them; that order is the index space
     * used by findEntryIndex, entryStack positions and getRevisions.
     */
    private final ArrayList/*<ChangeEntry>*/ entries;
    /**
     * Path of the currently open node relative to currentRoot; isRootPath reports true while it is
     * empty.
     */
    private String currentPath;
    /**
     * Set by the open calls; when more than one entry exists, findEntryIndex prefixes paths looked
     * up with toEnd set by this node's path.
     */
    private Ancestor currentRoot;
    /**
     * Positioned at the owning entry's index for the duration of path-scoped dispatches and set
     * back to -1 after them; cleared by flushState and before each mergeContents step.
     */
    final FilterSet.EntryStack entryStack;
    /**
     * When true, mergeContents stops filtering entries through matchesPath; set through setStrict.
     */
    private boolean ignoreAncestry;
    ChangeNotifier notifier;

    public CompositeEditor(final MibeLioRepository repo, final BranchRef branch,
               final boolean compatibleParentSearching, final boolean fetchProperties, final boolean fetchContents,
               final boolean fetchDeletions, final boolean fetchFullHistory, final boolean followCopies,
               final FilterSet.EntryOptions entryOptions, final String branchKey, final ReposSession session) {
        this.repo = repo;
        this.branch = branch;
        this.fetchProperties = fetchProperties;
        this.fetchContents = fetchContents;
        this.fetchDeletions = fetchDeletions;
        this.fetchFullHistory = fetchFullHistory;
        this.followCopies = followCopies;
        this.branchKey = branchKey;
        this.session = session;
        this.entryStack = new FilterSet.EntryStack(entryOptions);
        this.entries = new ArrayList();
        currentPath = "";
        this.compatibleParentSearching = compatibleParentSearching;
        this.ignoreAncestry = false;
    }

    /**
     * Appends name to currentPath first so the owner lookup sees the new child. For a non-last
     * call every active entry receives it and inactive ones are flushed. For the last call the
     * owner is looked up, inactive entries and all entries before the owner are flushed, and only
     * active entries from the owner onward receive the call. Example: with three entries and the
     * path owned by entry 1, entry 0 is flushed and entries 1 and 2 receive the call if active.
     */
    public void applyChange(final String name, final boolean isDir, final boolean last) {
        currentPath = PathUtil.join(currentPath, name);
        if (!last) {
            for (Iterator iter= entries.iterator(); iter.hasNext(); ) {
                final ChangeEntry entry = (ChangeEntry) iter.next();
                if (entry.isInactive()) {
                    entry.flushInactive();
                } else {
                    entry.getEditor().applyChange(name, isDir, last);
                }
            }
        } else {
            int index = findEntryIndex(currentPath, true);
            if (index == -1) {
                index = 0;
            }

            for (int i = 0; i < entries.size(); i++) {
                final ChangeEntry entry = (ChangeEntry) entries.get(i);
                if (entry.isInactive() || i < index) {
                    entry.flushInactive();
                }
            }
            // The position is set only after flushing and restored to -1 once dispatch is done, so
            // it covers just the forwarded calls.
            entryStack.setPosition(index);

            for (int i = index; i < entries.size(); i++) {
                final ChangeEntry entry = (ChangeEntry) entries.get(i);
                if (!entry.isInactive()) {
                    entry.getEditor().applyChange(name, isDir, last);
                }
            }
            entryStack.setPosition(-1);
        }
    }

    /**
     * Undoes the join made by applyChange or applyChangeRange; inactive entries are finished
     * instead of forwarded.
     */
    public void closeEntries() {
        currentPath = PathUtil.parent(currentPath);
        for (Iterator iter= entries.iterator(); iter.hasNext(); ) {
            final ChangeEntry entry = (ChangeEntry) iter.next();
            if (entry.isInactive()) {
                entry.finishInactive();
            } else {
                entry.getEditor().closeEntries();
            }
        }
    }

    /**
     * Same owner-based flush and dispatch as the last-call branch of applyChange, but it always
     * resolves the owner and forwards applyChangeRange.
     */
    public void applyChangeRange(final String name, final boolean isEntry, final boolean isRequired) {
        currentPath = PathUtil.join(currentPath, name);
        int index = findEntryIndex(currentPath, true);
        if (index == -1) {
            index = 0;
        }

        for (int i = 0; i < entries.size(); i++) {
            final ChangeEntry entry = (ChangeEntry) entries.get(i);
            if (entry.isInactive() || i < index) {
                entry.flushInactive();
            }
        }
        entryStack.setPosition(index);

        for (int i = index; i < entries.size(); i++) {
            final ChangeEntry entry = (ChangeEntry) entries.get(i);
            if (!entry.isInactive()) {
                entry.getEditor().applyChangeRange(name, isEntry, isRequired);
            }
        }
        entryStack.setPosition(-1);
    }

    /**
     * Mirror of closeEntries for the abort path: currentPath moves to its parent and inactive
     * entries are finished rather than forwarded.
     */
    public void abortEntries() {
        currentPath = PathUtil.parent(currentPath);
        for (Iterator iter= entries.iterator(); iter.hasNext(); ) {
            final ChangeEntry entry = (ChangeEntry) iter.next();
            if (entry.isInactive()) {
                entry.finishInactive();
            } else {
                entry.getEditor().abortEntries();
            }
        }
    }

    /**
     * Resolves the owner of currentPath joined with prefix but forwards the bare prefix and leaves
     * currentPath unchanged; inactive entries are skipped here, not flushed.
     */
    public void selectPath(final String prefix) {
        final int index = findEntryIndex(PathUtil.join(currentPath, prefix), true);
        entryStack.setPosition(index);

        for (int i= index; i < entries.size(); i ++) {
            final ChangeEntry entry = (ChangeEntry) entries.get(i);
            if (!entry.isInactive()) {
                entry.getEditor().selectPath(prefix);
            }
        }
        entryStack.setPosition(-1);
    }

    /**
     * Broadcasts to every active entry regardless of which one owns the path.
     */
    public void applyContent(final Revision content) {
        for (Iterator iter= entries.iterator(); iter.hasNext(); ) {
            final ChangeEntry entry = (ChangeEntry) iter.next();
            if (entry.isInactive()) {
                continue;
            }
            entry.getEditor().applyContent(content);
        }
    }

    /**
     * Each entry from the owner of currentPath onward receives the result of its own config.copy()
     * call rather than the shared config object.
     */
    public void applyTargets(final SvnConfigView config) {
        int index = findEntryIndex(currentPath, true);
        for ( ; index < entries.size(); index++) {
            final ChangeEntry entry = (ChangeEntry) entries.get(index);
            entry.getEditor().applyTargets(config.copy());
        }
    }

    /**
     * Answers from the single entry that owns currentPath.
     */
    public Revision currentContent() {
        final int index = findEntryIndex(currentPath, true);
        if (index == -1) {
            return null;
        }
        final ChangeEntry entry = (ChangeEntry) entries.get(index);
        return entry.getEditor().currentContent();
    }

    public void flushEntries() {
        for (Iterator iter= entries.iterator(); iter.hasNext(); ) {
            final ChangeEntry entry = (ChangeEntry) iter.next();
            if (entry.isInactive()) {
                continue;
            }
            entry.getEditor().flushEntries();
        }
    }

    /**
     * The bytes are stored once through repo.writeBlobRange, and the same Revision is handed to
     * every entry from the owner onward, inactive ones included.
     */
    public void applyBytes(final byte[] buffer, final int offset, final int length) {
        final int index = findEntryIndex(currentPath, true);
        final Revision content = repo.writeBlobRange(buffer, offset, length);
        for (int i= index; i < entries.size(); i++) {
            final ChangeEntry entry = (ChangeEntry) entries.get(i);
            entry.getEditor().applyContent(content);
        }
    }

    /**
     * Stream counterpart of applyBytes: the stream is consumed once by repo.writeBlobStream and
     * the resulting Revision is shared by the owner and all later entries.
     */
    public void applyStream(final InputStream stream, final long length) {
        final int index = findEntryIndex(currentPath, true);
        final Revision content = repo.writeBlobStream(stream, length);
        for (int i= index; i < entries.size(); i++) {
            final ChangeEntry entry = (ChangeEntry) entries.get(i);
            entry.getEditor().applyContent(content);
        }
    }

    public void setRecurse(final boolean isDir) {
        for (Iterator iter= entries.iterator(); iter.hasNext(); ) {
            final ChangeEntry entry = (ChangeEntry) iter.next();
            if (entry.isInactive()) {
                continue;
            }
            entry.getEditor().setRecurse(isDir);
        }
    }

    public boolean isRootPath() {
        return currentPath.length() == 0;
    }

    /**
     * Requires at least one entry and takes the answer from the first active entry only; returns
     * false when every entry is inactive.
     */
    public boolean hasContent() {
        AppLogger.check(entries.size() > 0);
        for (Iterator iter= entries.iterator(); iter.hasNext(); ) {
            final ChangeEntry entry = (ChangeEntry) iter.next();
            if (entry.isInactive()) {
                continue;
            }
            return entry.getEditor().hasContent();
        }
        return false;
    }

    /**
     * Unlike the other property setters this resolves the owner from the given path rather than
     * currentPath and forwards to that one entry alone; any failure leaves through rethrow
     * unwrapped.
     */
    public void applyPropertyChange(final boolean isDir, final String path, final String property, final String value) {
        try {
            final int index = findEntryIndex(path, true);
            if (index == -1) {
                throw new AppException("Cannot find log record for property changing operation");
            }
            final ChangeEntry entry = (ChangeEntry) entries.get(index);
            entry.getEditor().applyPropertyChange(isDir, path, property, value);
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    /**
     * Records node as currentRoot and forwards to every entry, active or not, passing each entry's
     * own revision in place of the revision argument.
     */
    public void openCopiedNodeAt(final Ancestor node, final long revision, final String path, final long atRevision) {
        currentRoot = node;
        for (Iterator iter= entries.iterator(); iter.hasNext(); ) {
            final ChangeEntry entry = (ChangeEntry) iter.next();
            entry.getEditor().openCopiedNodeAt(node, entry.getRevision(), path, atRevision);
        }
    }

    /**
     * Properties rejected by PropertyRules.isRelevant are dropped before any lookup; relevant ones
     * go to every entry from the owner onward, active or not, with entryStack positioned at the
     * owner.
     */
    public void setFileProperty(final String name, final SVNPropertyValue value) {
        try {
            if (!PropertyRules.isRelevant(name)) {
                return;
            }
            final int index = findEntryIndex(currentPath, true);
            if (index == -1) {
                throw new AppException("Cannot find log record for property changing operation");
            }
            entryStack.setPosition(index);

            for (int i= index; i < entries.size(); i++) {
                final ChangeEntry entry = (ChangeEntry) entries.get(i);
                entry.getEditor().setFileProperty(name, value);
            }
            entryStack.setPosition(-1);
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    /**
     * Directory twin of setFileProperty, with the same relevance filter and owner-onward dispatch.
     */
    public void setDirProperty(final String name, final SVNPropertyValue value) {
        try {
            if (!PropertyRules.isRelevant(name)) {
                return;
            }
            final int index = findEntryIndex(currentPath, true);
            if (index == -1) {
                throw new AppException("Cannot find log record for property changing operation");
            }
            entryStack.setPosition(index);

            for (int i= index; i < entries.size(); i++) {
                final ChangeEntry entry = (ChangeEntry) entries.get(i);
                entry.getEditor().setDirProperty(name, value);
            }
            entryStack.setPosition(-1);
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    /**
     * Always throws; entry editors get their setDryRunMode call from setStrict.
     */
    public void setDryRunMode(final boolean dryRun) {
        throw new UnsupportedOperationException();
    }

    /**
     * Finishes every entry editor first and only then finishes entryStack.
     */
    @Override
    public void finishEdit() {
        for (Iterator iter= entries.iterator(); iter.hasNext(); ) {
            final ChangeEntry entry = (ChangeEntry) iter.next();
            entry.getEditor().finishEdit();
        }
        entryStack.finish();
    }

    public void setEnabled(final boolean enabled) {
        for (Iterator iter= entries.iterator(); iter.hasNext(); ) {
            ((ChangeEntry) iter.next()).getEditor().setEnabled(enabled);
        }
    }

    public void complete() {
        for (Iterator iter= entries.iterator(); iter.hasNext(); ) {
            ((ChangeEntry) iter.next()).getEditor().complete();
        }
    }

    /**
     * The tree of the entry that owns the open node.
     */
    public Revision getTree() {
        // The empty path is joined with currentRoot's path, so the lookup resolves the open node's
        // root itself.
        return ((ChangeEntry) entries.get(findEntryIndex("", true))).getEditor().getTree();
    }

    /**
     * Resets the owner of currentPath and every later entry, inactive ones included.
     */
    public void resetEntries() {
        int index = findEntryIndex(currentPath, true);
        for ( ; index < entries.size(); index++) {
            final ChangeEntry entry = (ChangeEntry) entries.get(index);
            entry.getEditor().resetEntries();
        }
    }

    /**
     * Reports the status of the entry owning currentPath only.
     */
    public EditorStatus getStatus() {
        final int index = findEntryIndex(currentPath, true);
        final ChangeEntry entry = (ChangeEntry) entries.get(index);
        return entry.getEditor().getStatus();
    }

    /**
     * Every entry becomes active and opens the node, so later calls reach all of them until
     * openCopiedNode narrows the set.
     */
    @Override
    public void openNode(final Ancestor node, final long revision) {
        currentRoot = node;
        for (Iterator iter= entries.iterator(); iter.hasNext(); ) {
            final ChangeEntry entry = (ChangeEntry) iter.next();
            entry.setActive(true);
            entry.getNodeEditor().openNode(node, revision);
        }
    }

    /**
     * currentRoot is assigned before the lookup because findEntryIndex joins its path. All entries
     * are deactivated and only the owner of the node root is reactivated and opened, so a copied
     * node is built by that one entry.
     */
    @Override
    public void openCopiedNode(final Ancestor node, final String path, final long atRevision) {
        currentRoot = node;
        final int index = findEntryIndex("", true);

        for (Iterator iter= entries.iterator(); iter.hasNext(); ) {
            final ChangeEntry entry = (ChangeEntry) iter.next();
            entry.setActive(false);
        }

        final ChangeEntry entry = (ChangeEntry) entries.get(index);
        entry.setActive(true);
        entry.getNodeEditor().openCopiedNode(node, path, atRevision);
    }

    /**
     * Runs merges in list order and chains results: each entry after the first producer gets a
     * MergeCallback based on the last non-null result, and its editor state is saved before and
     * restored after that merge. Inactive entries, and unless ignoreAncestry is set entries
     * failing matchesPath, are skipped. Example: entries 0 and 2 yield r0 and r2 while entry 1
     * yields null; entries 1 and 2 both merge against r0 and r2 ends as the latest result.
     */
    @Override
    public void mergeContents() {
        Revision mergedFile = null;
        for (Iterator iter= entries.iterator(); iter.hasNext(); ) {
            final ChangeEntry entry = (ChangeEntry) iter.next();
            // Cleared on every iteration, including for entries that are then skipped.
            entryStack.clear();
            if (entry.isInactive()) {
                continue;
            }
            if (!ignoreAncestry) {
                if (!matchesPath(currentRoot, entry)) {
                    continue;
                }
            }

            final NodeEditor editor = entry.getNodeEditor();
            final SavedState state = editor.saveState();

            if (mergedFile != null) {
                final ObjectId base = Revision.unwrap(mergedFile);
                editor.setMergeCallback(new MergeCallback(this, base));
            }
            editor.mergeContents();

            if (mergedFile != null) {
                editor.restoreState(state);
            }

            final Revision result = editor.getResult();
            if (result != null) {
                mergedFile = result;
            }
        }
    }

    /**
     * Looks up the owner from the node's path as given, without joining currentRoot, and deletes
     * through that entry alone.
     */
    @Override
    public void deleteNode(final Ancestor node) {
        final int index = findEntryIndex(node.getPath(), false);
        final ChangeEntry entry = (ChangeEntry) entries.get(index);
        entry.getNodeEditor().deleteNode(node);
    }

    /**
     * Forwarded to every entry's node editor, active or not.
     */
    @Override
    public void changeDirProperty(final String name, final SVNPropertyValue value) {
        for (Iterator iter= entries.iterator(); iter.hasNext(); ) {
            final ChangeEntry entry = (ChangeEntry) iter.next();
            entry.getNodeEditor().changeDirProperty(name, value);
        }
    }

    /**
     * entryStack is cleared before the entries are dropped.
     */
    public void clearEntries() {
        flushState();
        entries.clear();
    }

    /**
     * Appending means later entries are searched first by findRecord, which walks the list
     * backwards.
     */
    public void addEntry(final ChangeInfo change) {
        final ChangeEntry entry = new ChangeEntry(this, change);
        entries.add(entry);
    }

    public int getEntryCount() {
        return entries.size();
    }

    public void flushState() {
        entryStack.clear();
    }

    /**
     * One revision per entry in list order; an empty array when there are no entries.
     */
    public long[] getRevisions() {
        final long[] result = new long[entries.size()];
        for (int i= 0; i < entries.size(); i++) {
            final ChangeEntry entry = (ChangeEntry) entries.get(i);
            result[i] = entry.getRevision();
        }
        return result;
    }

    /**
     * An empty node path matches any entry. Otherwise the entry matches when one of its recorded
     * paths relates to the node path through PathUtil.isPrefix with the recorded path first, or
     * with the node path first when that record also has a copy source.
     */
    private boolean matchesPath(final Ancestor node, final ChangeEntry entry) {
        final String nodePath = node.getPath();
        if (nodePath.length() == 0) {
            return true;
        }

        final PathIndex pathIndex = entry.getChange().getIndex();
        for (String path : (Set<String>) pathIndex.paths()) {
            if (PathUtil.isPrefix(path, nodePath, false)) {
                return true;
            }
            if (PathUtil.isPrefix(nodePath, path, true)) {
                final ChangeRecord record = pathIndex.get(path);
                if (record.hasCopyFrom()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns 0 straight away for a single entry or an empty path. Otherwise it looks for a record
     * of the path, falling back to successively shorter PathUtil.parent results until one is found
     * or the ancestor is empty, and maps the record to an entry index by revision. If nothing is
     * found it logs each entry's revision and recorded paths, last entry first, and throws
     * JoinCheckException. Example: for a/b/c where only a is recorded, by the entry with revision
     * 7, the result is that entry's index.
     */
    private int findEntryIndex(String path, final boolean toEnd) {
    	try {
	        if (entries.size() == 1) {
	            return 0;
	        }
	        if (toEnd) {
	            // With toEnd set, the given path is taken as relative to currentRoot.
	            path = PathUtil.join(currentRoot.getPath(), path);
	        }
	        if (path.length() == 0) {
	            return 0;
	        }
	
	        ChangeRecord record = findRecord(path);
	        if (record == null) {
	            String parentPath = PathUtil.parent(path);
	            do {
	                record = findRecord(parentPath);
	                if (record != null) {
	                    break;
	                }
	                parentPath = PathUtil.parent(parentPath);
	            } while (parentPath.length() > 0);
	        }

	        if (record == null) {
	            final OperationLogger journal = AppLogger.operation();
	            journal.info("Cannot find path " + path + " among log entries:");
	            for (int i = entries.size() - 1; i >= 0; i--) {
	                final ChangeEntry entry = (ChangeEntry) entries.get(i);
	                final ChangeInfo change = entry.getChange();
	                journal.info("r" + change.getRevision());
	                final PathIndex pathIndex = change.getIndex();
					for (String changePath : (Set<String>) pathIndex.paths()) {
						final ChangeRecord changeRecord = pathIndex.get(changePath);
						final StringBuilder sb = new StringBuilder();
						sb.append(changeRecord.getKind());
						sb.append(' ');
						sb.append(changePath);
						if (changeRecord.hasActiveCopy()) {
							sb.append(" from ");
							sb.append(changeRecord.getCopyPath());
							sb.append(':');
							sb.append(changeRecord.getCopyRevision());
						}
						journal.info(sb.toString());
					}
	                journal.info("======");
	            }
	            throw new JoinCheckException(ErrorCode.MAYBE_ISSUE4129, "Cannot find " + path + " among log entries");
	        }
	        return indexOfRecord(record);
    	} catch (Throwable th) {
    		throw rethrow(th);
    	}
    }

    /**
     * The first entry whose revision equals the record's revision wins; no match raises
     * InternalError rather than an AppException.
     */
    private int indexOfRecord(ChangeRecord record) {
        for (int i= 0; i < entries.size(); i++) {
            final ChangeEntry entry = (ChangeEntry) entries.get(i);
            if (entry.getRevision() == record.getRevision()) {
                return i;
            }
        }
        throw new InternalError("Change with revision " + record.getRevision() + " is not present among the revisions");
    }

    /**
     * Searches entries from the last added to the first and returns the first record any PathIndex
     * holds for the exact path.
     */
    private ChangeRecord findRecord(final String path) {
        for (int i= entries.size() - 1; i >= 0; i--) {
            final ChangeEntry entry = (ChangeEntry) entries.get(i);
            final ChangeInfo change = entry.getChange();
            final ChangeRecord record = change.getIndex().get(path);
            if (record != null) {
                return record;
            }
        }
        return null;
    }

	public void setNotifier(final ChangeNotifier notifier) {
		this.notifier = notifier;
	}

	/**
	 * Besides storing the flag for mergeContents, pushes the same value to each current entry
	 * editor as its dry-run mode; entries added later do not receive it.
	 */
	public void setStrict(final boolean ignoreAncestry) {
		this.ignoreAncestry = ignoreAncestry;
		for (Iterator iter= entries.iterator(); iter.hasNext(); ) {
            final ChangeEntry entry = (ChangeEntry) iter.next();
            entry.getEditor().setDryRunMode(ignoreAncestry);
        }
	}

	/**
	 * This and the following setters reach only the entries present at call time.
	 */
	public void setDeltaHandler(final RefUpdater deltaHandler) {
        for (Iterator iter= entries.iterator(); iter.hasNext(); ) {
            final ChangeEntry entry = (ChangeEntry) iter.next();
            entry.getNodeEditor().setDeltaHandler(deltaHandler);
        }
	}

	public void setListener(final ConversionListener listener) {
        for (Iterator iter= entries.iterator(); iter.hasNext(); ) {
            final ChangeEntry entry = (ChangeEntry) iter.next();
            entry.getNodeEditor().setListener(listener);
        }
	}

    public void setChangeFilter(final ChangeFilter changeFilter) {
        for (Iterator iter= entries.iterator(); iter.hasNext(); ) {
            final ChangeEntry entry = (ChangeEntry) iter.next();
            entry.getNodeEditor().setChangeFilter(changeFilter);
        }
    }

	public void setContentCallback(final ContentCallback contentCallback) {
        for (Iterator iter= entries.iterator(); iter.hasNext(); ) {
            final ChangeEntry entry = (ChangeEntry) iter.next();
            entry.getNodeEditor().setContentCallback(contentCallback);
        }
	}

	public void setRecordObserver(final RecordObserver recordObserver) {
        for (Iterator iter= entries.iterator(); iter.hasNext(); ) {
            final ChangeEntry entry = (ChangeEntry) iter.next();
            entry.getNodeEditor().setRecordObserver(recordObserver);
        }
	}

    // Rethrows any throwable, checked or not, without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}
