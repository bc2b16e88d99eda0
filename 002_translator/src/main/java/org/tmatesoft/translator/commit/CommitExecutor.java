/*
 * Commits a change set to a Subversion repository as one or more commits, then records which
 * repository object each new revision holds. commit groups the changes per resolved target, merges
 * adjacent compatible changes and splits off deletions, which are folded into the first remaining
 * item. createCommitEditor builds and runs one CommitOperation per item. After each commit,
 * commitChange stores the new revision in lastRevision, which the next editor receives as its
 * forced revision. It then records address mappings and pending RevisionLocation entries, writes
 * or removes entries through EntryWriter, and may move the fetched-revision bound. Most switches
 * read options, and a null options turns on every gate except the auto-revision and transactional
 * ones.
 */
package org.tmatesoft.translator.commit;

import app.mibelio.core.Checks;
import mirror.core.engine.base.repo.TranslationContext;
import mirror.core.engine.base.repo.naming.NameResolver;
import mirror.core.engine.base.model.NodeLocation;
import mirror.core.engine.base.model.SvnNode;
import mirror.core.engine.base.model.AddressingIndex;
import mirror.core.engine.base.model.EntryWriter;
import app.commit.AttemptCounter;
import app.commit.ChangeListener;
import app.commit.CommitOperation;
import app.commit.HistoryIndex;
import app.commit.Monitor;
import app.commit.PathMode;
import app.commit.RefName;
import app.commit.Revision;
import app.commit.RevisionLocation;
import app.commit.RevisionRange;
import app.mibelio.core.BlobRecord;
import app.mibelio.core.BranchRef;
import app.mibelio.core.MessageCleaner;
import app.mibelio.errors.AppException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNProperties;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.SVNRevisionProperty;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.internal.io.fs.FSRepository;
import org.tmatesoft.svn.core.internal.util.SVNDate;
import org.tmatesoft.svn.core.internal.util.SVNEncodingUtil;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.wc.ISVNRepositoryPool;
import org.tmatesoft.translator.auth.SyncContext;
import org.tmatesoft.translator.command.TranslationOptions;
import org.tmatesoft.translator.command.PathResolver;
import org.tmatesoft.translator.command.RevisionMode;
import org.tmatesoft.translator.logging.Log;
import org.tmatesoft.translator.sync.change.ChangeInfo;
import org.tmatesoft.translator.sync.change.ChangeType;

/**
 * Instances keep lastRevision between calls, so one executor serves a sequence of commits made in
 * order.
 */
public class CommitExecutor {

    /**
     * Supplies the repository object cache, the addressing index, object id translation and the
     * target for EntryWriter writes.
     */
    private final TranslationContext context;
    /**
     * Supplies sessions, location, UUID, head and last revision, and receives the fetched-revision
     * bound after each commit.
     */
    private final BranchRef repositoryProvider;
    private final HistoryIndex recordFactory;
    private final PathResolver pathResolver;
    private final NameResolver nameResolver;

    private final boolean strictMode;
    /**
     * When true, clampDate returns commit dates unchanged instead of raising them to the
     * repository's latest date.
     */
    private final boolean keepDates;
    /**
     * Passed to the editor as setIgnoreBaseRevision.
     */
    private final boolean forceUpdate;

    /**
     * May be null; then no user switching is done and openRepository attaches no authentication
     * manager.
     */
    private SyncContext authProvider;
    private TranslationOptions options;

    private final ChangeListener commitListener;
    /**
     * Holds the revision of the most recent commit and is handed to each new editor as its forced
     * revision.
     */
    private long lastRevision;
    /**
     * Caller-owned list that receives one RevisionLocation per recorded change; when null,
     * recording is skipped.
     */
    private List pendingEntries;

    /**
     * The two-character alternatives come first, so "\r\n" and "\n\r" each match as a single
     * break, for example "a\n\rb" becomes "a\nb" and not "a\n\nb".
     */
    private static final Pattern NEWLINE_PATTERN = Pattern.compile( "(\r\n|\n\r|\r|\n)"	);

    public CommitExecutor( TranslationContext context, BranchRef repositoryProvider, NameResolver nameResolver, PathResolver pathResolver, HistoryIndex recordFactory, boolean strictMode, boolean keepDates, boolean forceUpdate, SyncContext authProvider, TranslationOptions options, List pendingEntries, ChangeListener commitListener ) {
        this.context = context;
        this.repositoryProvider = repositoryProvider;
        this.nameResolver = nameResolver;
        this.pathResolver = pathResolver;
        this.recordFactory = recordFactory;

        this.strictMode = strictMode;
        this.keepDates = keepDates;
        this.forceUpdate = forceUpdate;

        this.authProvider = authProvider;
        this.options = options;
        this.pendingEntries = pendingEntries;
        this.commitListener = commitListener;
        // Stays at -1, and is passed as the forced revision, until the first successful commit.
        this.lastRevision = -1;
    }

    /**
     * Message, author and date are resolved once and shared by every item, so a change set split
     * into several commits gives each one the same metadata. An empty change set yields no commits
     * and an empty info list.
     */
    public CommitResult commit( ChangeSet changeSet ) {
        final String message = changeSet.getMessage( pathResolver );
        final String author = changeSet.getAuthor( nameResolver );
        final Date date = changeSet.getDate();

        final List commitItems = createCommitItems( groupChangesOf( changeSet ) );
        final List commitInfos = new ArrayList();

        // Runs before any item is committed, since prepareRepository only acts while the
        // repository still has no revision beyond 0.
        if ( isLockingEnabled() ) {
            prepareRepository( date );
        }

        // Items are committed in list order; an exception from any item leaves the loop, and
        // commit then returns no result for the commits already made.
        for ( Iterator changedIt = commitItems.iterator(); changedIt.hasNext(); ) {
            final CommitItem commitItem = ( CommitItem ) changedIt.next();
            final SVNCommitInfo commitInfo = commitChange( message, author, date, commitItem );
            commitInfos.add( commitInfo );
        }

        return new CommitResult( changeSet, commitInfos );
    }

    private List createCommitItems( List changes ) {
        // An empty input gives the immutable empty list, so no commit is attempted.
        if ( changes.size() == 0 ) {
            return Collections.emptyList();
        }

        final List deletions = new ArrayList();
        final List others = new ArrayList();

        // Both output lists keep the relative input order of their changes.
        partitionDeletions( changes, deletions, others );
        return buildCommitItems( deletions, others );
    }

    // All deletions are attached to the first remaining change; without other changes each deletion is committed alone.
    private List buildCommitItems( List deletions, List others ) {
        final List result = new ArrayList( others.size() );

        if ( others.size() == 0 ) {
            for ( Iterator changeIt = deletions.iterator(); changeIt.hasNext(); ) {
                final PathChange change = ( PathChange ) changeIt.next();
                result.add( new CommitItem( this, change ) );
            }
        } else {
            final CommitItem mainItem = new CommitItem( this, ( PathChange ) others.get( 0 ) );
            // The deletions are held as a HashSet, so recordRevisions, applyChangeSet,
            // maxParentRevision and collectTargets see them in hash order, not input order.
            mainItem.setMergedChanges( new HashSet( deletions ) );
            result.add( mainItem );

            for ( int i = 1; i < others.size(); i++ ) {
                final PathChange childChange = ( PathChange ) others.get( i );
                result.add( new CommitItem( this, childChange ) );
            }
        }

        return result;
    }

    private void partitionDeletions( List changes, List deletions, List others ) {
        for ( Iterator changesIt = changes.iterator(); changesIt.hasNext(); ) {
            final PathChange change = ( PathChange ) changesIt.next();
            final ChangeInfo changeInfo = change.getInfo();
            if ( changeInfo.getType() == ChangeType.DELETION ) {
                deletions.add( change );
            } else {
                others.add( change );
            }
        }
    }

    /**
     * Only acts on an empty repository. It stamps revision 0 with the first change set's date, so
     * later revisions do not predate the repository.
     */
    private void prepareRepository( Date date ) {
        if ( !isEmptyRepository() ) {
            return;
        }

        final SVNRepository repository = openRepository();
        // On a local FSRepository hooks are turned off for this session, so setting the revision
        // property does not go through repository hooks.
        if ( repository instanceof FSRepository ) {
            ( ( FSRepository ) repository ).setHooksEnabled( false );
        }

        try {
            // setRepositoryDate handles its own errors; the finally block still closes the session
            // if anything else fails.
            setRepositoryDate( repository, date );
        } finally {
            repository.closeSession();
        }
    }

    private boolean isEmptyRepository() {
        try {
            // A positive last revision known to the provider answers the question without opening
            // a session.
            if ( repositoryProvider.getLastRevision() > 0 ) {
                return false;
            }

            final SVNRepository repository = openRepository();
            try {
                return repository.getLatestRevision() == 0;
            } finally {
                repository.closeSession();
            }
        } catch ( SVNException e ) {
            // SVN failures leave this method as AppException.
            throw AppException.wrap( e );
        }
    }

    /**
     * Opens a new session on each call, and the caller must close it. The auth provider is
     * refreshed before its manager is attached.
     */
    private SVNRepository openRepository() {
        final SVNRepository repository = repositoryProvider.openSession( repositoryProvider.getLocation(), false );
        if ( authProvider != null ) {
            authProvider.refresh();
            repository.setAuthenticationManager( authProvider.getAuthenticationManager() );
        }
        return repository;
    }

    private void setRepositoryDate( SVNRepository repository, Date date ) {
        // The date is written in the standard svn:date text format through SVNDate.formatDate.
        final SVNPropertyValue svnPropertyValue = SVNPropertyValue.create( SVNDate.formatDate( date, true ) );
        try {
            repository.setRevisionPropertyValue( 0, "svn:date", svnPropertyValue );
        } catch ( SVNException e ) {
            // A failure is only logged, so commits go ahead with revision 0 keeping its original
            // date.
            Log.get().log( e, "Unable to update repository creation date." );
        }
    }

    /**
     * Order matters: lastRevision is updated right after the commit so any later editor is forced
     * past it. Revision mappings are recorded before EntryWriter writes and before the
     * fetched-revision bound moves.
     */
    public SVNCommitInfo commitChange( String message, String author, Date date, CommitItem commitItem ) {
        final SVNCommitInfo commitInfo = doCommit( message, author, date, commitItem );
        final long revision = commitInfo.getNewRevision();

        setLastRevision( revision );
        recordRevisions( commitItem, revision );

        if ( isCommitMessageEnabled() ) {
            applyChangeSet( commitItem );
        }
        if ( isRevisionPropsEnabled() ) {
            setRevisionBound( revision );
        }

        return commitInfo;
    }

    private SVNCommitInfo doCommit( String message, String author, Date date, CommitItem commitItem ) {
        // Control characters are stripped once, so the auth switch and the editor's username both
        // see the same name.
        final String user = stripControlChars( author );
        applyAuthentication( context, user );

        // The date is clamped before it reaches the editor, which uses it only when isDateEnabled
        // holds.
        final CommitOperation commitEditor = createCommitEditor( message, user, clampDate( date ), commitItem );
        commitEditor.setDirListener( commitListener );
        commitEditor.run( Monitor.NONE );
        return commitEditor.getCommitInfo();
    }

    private void applyAuthentication( TranslationContext context, String author ) {
        if ( authProvider == null ) {
            return;
        }

        // switchUser reports whether the active user changed.
        final boolean changed = authProvider.switchUser( author );
        final ISVNAuthenticationManager authManager = authProvider.getAuthenticationManager();

        final ISVNRepositoryPool repositoryPool = context.getRepository().getObjectCache();
        // Pooled repository objects are disposed only on a user change, so cached sessions are not
        // reused under the previous user. The manager is set again in either case.
        if ( changed ) {
            repositoryPool.dispose();
        }
        repositoryPool.setAuthenticationManager( authManager );
    }

    /**
     * The main change and every merged deletion are all mapped to the same new revision.
     */
    private void recordRevisions( CommitItem commitItem, long revision ) {
        applyRevision( commitItem.getMainChange(), revision );
        final Set mergedChanges = commitItem.getMergedChanges();
        if ( mergedChanges != null ) {
            for ( Iterator changedIt = mergedChanges.iterator(); changedIt.hasNext(); ) {
                final PathChange change = ( PathChange ) changedIt.next();
                applyRevision( change, revision );
            }
        }
    }

    /**
     * A change with a new object id records a mapping, possibly a file record, and an entry for
     * that id. A change without one, such as a deletion, records only an entry whose target is
     * Revision.zero(). Changes whose target does not resolve are skipped without error.
     */
    private void applyRevision( PathChange change, long revision ) {
        final Revision gitObject = change.getObjectChange().getNewId();
        if ( gitObject != null ) {
            final String repositoryUuid = repositoryProvider.getUuid();
            final SvnNode svnNode = resolveTarget( change.getEntry() );
            if ( svnNode == null ) {
                return;
            }

            final String path = svnNode.getLocation().getPath();
            final AddressingIndex addressingContext = context.getAddressing();

            if ( isPropertyChangeEnabled() ) {
                // Mapping is keyed by repository UUID and target path, so the same path in another
                // repository keeps separate history.
                addressingContext.addMapping( repositoryUuid, path, revision, gitObject );
            }

            if ( isFileChangeEnabled() ) {
                // A file record is written only when none exists, so the first revision at which
                // an object was committed is kept. An object committed at r5 and again at r12
                // keeps its r5 record.
                if ( addressingContext.getFileRecord( gitObject ) == null ) {
                    // getRepositoryDate opens a separate session and reads svn:date of the latest
                    // revision at that moment.
                    final BlobRecord fileRecord = new BlobRecord( repositoryProvider.getLocation().appendPath( path, false ), revision, getRepositoryDate() );
                    addressingContext.putFileRecord( gitObject, fileRecord );
                }
            }

            addRevisionEntry( path, revision, gitObject );
        } else {
            final SvnNode svnNode = resolveTarget( change.getEntry() );
            if ( svnNode == null ) {
                return;
            }
            addRevisionEntry( svnNode.getLocation().getPath(), revision, Revision.zero() );
        }
    }

    private void addRevisionEntry( String path, long revision, Revision gitObject ) {
        final List entries = getPendingEntries();
        // A null pending list disables entry recording without affecting the commit.
        if ( entries != null ) {
            final RevisionLocation entry = new RevisionLocation( path, revision, gitObject );
            entries.add( entry );
        }
    }

    /**
     * Runs for the main change first, then for each merged deletion.
     */
    private void applyChangeSet( CommitItem commitItem ) {
        applyChange( commitItem.getMainChange() );
        final Set mergedChanges = commitItem.getMergedChanges();
        if ( mergedChanges != null ) {
            for ( Iterator changedIt = mergedChanges.iterator(); changedIt.hasNext(); ) {
                final PathChange change = ( PathChange ) changedIt.next();
                applyChange( change );
            }
        }
    }

    private void applyChange( PathChange change ) {
        final ChangeInfo changeInfo = change.getInfo();
        switch ( changeInfo.getType() ) {
            // A replacement first writes the old object through applyCopy and then falls through
            // to write the new one.
            case REPLACEMENT:
                applyCopy( change );
                // falls through
            case CREATION:
            case MODIFICATION:
                applyModification( change );
                break;
            case DELETION:
                // A deletion also goes through applyCopy before its entry is removed; applyCopy
                // acts only for CREATE actions.
                applyCopy( change );
                applyDeletion( change );
                break;
            default:
                // Any change type outside the four handled ones fails here.
                throw new IllegalStateException();
        }
    }

    /**
     * Only CREATE actions are handled. The old object is written at the target node, pinned to the
     * revision the repository reports for that node.
     */
    private void applyCopy( PathChange change ) {
        if ( !isCreate( change ) ) {
            return;
        }

        // The old id is checked before the target is resolved, so a CREATE action without an old
        // id fails even when the target would not resolve.
        final Revision oldBlob = getOldNodeId( change );
        final NodeLocation svnNode = createPathEntry( change );
        if ( svnNode != null ) {
            writeEntry( svnNode, oldBlob );
        }
    }

    private boolean isCreate( PathChange change ) {
        final ChangeAction action = change.getObjectChange().getAction();
        return action == ChangeAction.CREATE;
    }

    /**
     * The new id is required only when the target resolves; otherwise nothing is written.
     */
    private void applyModification( PathChange change ) {
        final SvnNode node = resolveTarget( change.getEntry() );
        if ( node != null ) {
            writeEntry( node.getLocation(), getNewNodeId( change ) );
        }
    }

    private void applyDeletion( PathChange change ) {
        final SvnNode node = resolveTarget( change.getEntry() );
        if ( node != null )
            writeEntry( node.getLocation() );
    }

    private Revision getNewNodeId( PathChange change ) {
        return ( Revision ) Checks.checkNotNull( change.getObjectChange().getNewId() );
    }

    private Revision getOldNodeId( PathChange change ) {
        return ( Revision ) Checks.checkNotNull( change.getObjectChange().getOldId() );
    }

    private NodeLocation createPathEntry( PathChange gitChange ) {
        // When the target does not resolve, getRevisionOf returns 0 and the null check below
        // returns null, so no entry is written.
        final long revision = getRevisionOf( gitChange );
        final SvnNode node = resolveTarget( gitChange.getEntry() );
        if ( node == null ) {
            return null;
        }
        return new NodeLocation( node, revision );
    }

    private long getRevisionOf( PathChange gitChange ) {
        final SvnNode node = resolveTarget( gitChange.getEntry() );
        if ( node == null ) {
            return 0;
        }
        return resolveRevision( node );
    }

    private long resolveRevision( SvnNode node ) {
        // Asks the repository's info for the node path at revision -1 and returns the revision it
        // reports.
        return repositoryProvider.getRepository().info( node.getPath(), -1 ).getRevision();
    }

    private void writeEntry( NodeLocation node, Revision newBlob ) {
        EntryWriter.write( context, node, newBlob, true );
    }

    /**
     * The overload without an object id removes the entry instead of writing one.
     */
    private void writeEntry( NodeLocation node ) {
        EntryWriter.remove( context, node );
    }

    private void setRevisionBound( long revision ) {
        // Called after each commit when isRevisionPropsEnabled holds, so the bound follows every
        // new revision.
        repositoryProvider.setFetchedRevision( revision );
    }

    private List groupChangesOf( ChangeSet gitChanges ) {
        return groupByPath( gitChanges.getChanges() );
    }

    /**
     * Changes are grouped per target, targets in the order of their first change. Within one
     * target, input order is kept.
     */
    private List groupByPath( List gitChanges ) {
        final List result = new ArrayList();
        // Changes whose entry does not resolve all share the null key, which LinkedHashMap allows,
        // and are grouped together.
        final Map targetedChanges = groupByTarget( gitChanges );

        for ( Iterator targetsIt = targetedChanges.keySet().iterator(); targetsIt.hasNext(); ) {
            final SvnNode target = ( SvnNode ) targetsIt.next();
            final List changesOnTarget = ( List ) targetedChanges.get( target );
            result.addAll( mergeAdjacent( changesOnTarget ) );
        }

        return result;
    }

    /**
     * Only neighbouring changes merge. For [A, B, C], where A merges with B but the result does
     * not merge with C, the output is [A+B, C]. A later change that could merge with A+B is not
     * joined once C has come between.
     */
    private List mergeAdjacent( List changes ) {
        final List result = new ArrayList();
        PathChange current = null;

        for ( Iterator changedIt = changes.iterator(); changedIt.hasNext(); ) {
            final PathChange child = ( PathChange ) changedIt.next();

            if ( current == null ) {
                current = child;
            } else if ( current.canMergeWith( child ) ) {
                current = current.mergeWith( child );
            } else {
                result.add( current );
                current = child;
            }
        }

        if ( current != null ) {
            result.add( current );
        }

        return result;
    }

    private CommitOperation createCommitEditor( String message, String author, Date date, CommitItem commitItem ) {
        final PathChange change = commitItem.getMainChange();
        final TreeState treeState = change.getTreeState();
        final ChangeInfo changeInfo = change.getInfo();

        // For creation or replacement, the constructor gets the change's recorded source and
        // setCopySource gets the resolved target. For every other type the two are swapped.
        final CommitOperation commitEditor = new CommitOperation( context.getRepository(), repositoryProvider, resolveOldNode( treeState ), resolveNewNode( treeState ), getCopySource( change ), resolveBaseRevision( commitItem ) );
        // Copy mode is set only for creations or replacements at the ROOT tree state.
        commitEditor.setCopyMode( isNewlyCreated( treeState, changeInfo ) );
        commitEditor.setDeleteMode( isDeletion( changeInfo ) );
        commitEditor.setCopySource( getCopyDestination( change ) );
        // Overwriting an existing path is allowed only for replacements.
        commitEditor.setAllowOverwrite( changeInfo.getType() == ChangeType.REPLACEMENT );

        commitEditor.setRepositoryUrl( repositoryProvider.getLocation() );
        commitEditor.setCommitMessage( normalizeMessage( message ) );

        if ( isAuthorEnabled() ) {
            commitEditor.setUsername( author );
        }
        if ( isDateEnabled() ) {
            commitEditor.setCommitDate( date );
        }

        // Passes the node ids of the merged deletions, or null when the item has none.
        commitEditor.setPathsToDelete( collectTargets( commitItem ) );

        commitEditor.setIgnoreBaseRevision( forceUpdate );

        // With null options the editor gets a limit of one attempt.
        commitEditor.setRetryPolicy( AttemptCounter.withLimit( getMaxRetries() ) );
        commitEditor.setForcedRevision( lastRevision );
        return commitEditor;
    }

    /**
     * Only METADATA_OF_PARENTS derives the base from mapped history; every other mode uses the
     * head revision.
     */
    private long resolveBaseRevision( CommitItem commitItem ) {
        final RevisionMode type = getRevisionMode();
        switch ( type ) {
            case METADATA_OF_PARENTS:
                return maxParentRevision( commitItem );
        }
        return getDefaultRevision();
    }

    /**
     * Takes the highest mapped revision over the old objects of the main change and its merged
     * deletions. If the main old object was last mapped at r7 and a deletion's at r9, the base is
     * 9. When nothing is found, the result stays -1 and the head revision is used.
     */
    private long maxParentRevision( CommitItem commitItem ) {
        long result = -1;
        final PathChange change = commitItem.getMainChange();
        final Revision gitObject = change.getObjectChange().getOldId();
        if ( gitObject != null ) {
            result = findLastRevisionOf( change, gitObject );
        }

        final Set mergedChanges = commitItem.getMergedChanges();
        if ( mergedChanges != null ) {
            for ( Iterator changedIt = mergedChanges.iterator(); changedIt.hasNext(); ) {
                final PathChange child = ( PathChange ) changedIt.next();
                final Revision pathObject = child.getObjectChange().getOldId();
                if ( pathObject != null ) {
                    result = Math.max( result, findLastRevisionOf( child, pathObject ) );
                }
            }
        }

        if ( result == -1 ) {
            result = getDefaultRevision();
        }
        return result;
    }

    /**
     * Scans every mapping of the copy source path and keeps the highest revision whose target
     * equals the object. Mappings at r3, r8 and r5 for the object give 8. Returns -1 when there is
     * no source or no match.
     */
    private long findLastRevisionOf( PathChange change, Revision gitObject ) {
        final SvnNode source = getCopySource( change );
        if ( source != null ) {
            final String repositoryUuid = repositoryProvider.getUuid();
            long lastRevision = -1;

            final AddressingIndex addressingContext = context.getAddressing();
            final List parentEntries = addressingContext.getMappings( repositoryUuid, source.getLocation().getPath(), new RevisionRange( 0L, PathMode.INCLUDING, Long.MAX_VALUE, PathMode.INCLUDING, Long.MAX_VALUE ) );
            for ( Iterator enIt = parentEntries.iterator(); enIt.hasNext(); ) {
                final RevisionLocation entry = ( RevisionLocation ) enIt.next();
                if ( entry.getTarget().equals( gitObject ) && lastRevision < entry.getRevision() ) {
                    lastRevision = entry.getRevision();
                }
            }

            return lastRevision;
        }

        return -1;
    }

    /**
     * Line breaks become "\n", with "\r\n" counted as one break; for example "a\r\nb\rc" becomes
     * "a\nb\nc". A null message becomes an empty string before cleaning.
     */
    private static String normalizeMessage( String message ) {
        final String normalized = message != null ? NEWLINE_PATTERN.matcher( message ).replaceAll( "\n" ) : "";
        return MessageCleaner.instance().clean( normalized );
    }

    /**
     * Null stays null. Every ASCII control character is dropped, so "Ann\tLee" becomes "AnnLee".
     */
    private String stripControlChars( String message ) {
        if ( message == null ) {
            return null;
        }

        final StringBuilder result = new StringBuilder( message.length() );
        for ( int i = 0; i < message.length(); i++ ) {
            final char current = message.charAt( i );
            if ( !SVNEncodingUtil.isASCIIControlChar( current ) ) {
                result.append( current );
            }
        }
        return result.toString();
    }

    /**
     * Raises a commit date to the repository's latest date unless it is later. With a repository
     * date of 10:00, a 09:00 date becomes 10:00 and an 11:00 date stays 11:00. keepDates, a null
     * date and a repository without svn:date all return the date unchanged.
     */
    private Date clampDate( Date date ) {
        if ( keepDates ) {
            return date;
        }
        if ( date == null ) {
            return null;
        }

        // Each call opens its own session to read the latest revision's date.
        final Date barrier = getRepositoryDate();
        if ( barrier == null ) {
            return date;
        }
        final boolean skewed = date.compareTo( barrier ) > 0;
        if ( skewed ) {
            return date;
        }
        return barrier;
    }

    /**
     * A null old tree stays null and the zero id passes through untranslated; any other id is
     * translated through the context.
     */
    private Revision resolveOldNode( TreeState treeState ) {
        final Revision oldRef = treeState.getOldTreeId();
        if ( oldRef == null ) {
            return null;
        }
        if ( oldRef.equals( Revision.zero() ) ) {
            return Revision.zero();
        }
        return context.translateObjectId( oldRef );
    }

    private Revision resolveNewNode( TreeState treeState ) {
        final Revision newRef = treeState.getNewTreeId();
        // The new tree id must be non-null here, because equals is called on it before any check.
        if ( newRef.equals( Revision.zero() ) ) {
            return Revision.zero();
        }
        return context.translateObjectId( newRef );
    }

    private boolean isNewlyCreated( TreeState treeState, ChangeInfo changeInfo ) {
        return ( changeInfo.getType() == ChangeType.CREATION || changeInfo.getType() == ChangeType.REPLACEMENT ) && treeState == TreeState.ROOT;
    }

    private boolean isDeletion( ChangeInfo changeInfo ) {
        return changeInfo.getType() == ChangeType.DELETION;
    }

    private long getDefaultRevision() {
        return repositoryProvider.getHeadRevision();
    }

    /**
     * Creations and replacements copy from their recorded source; other types use the change's own
     * resolved target.
     */
    private SvnNode getCopySource( PathChange change ) {
        final ChangeInfo changeInfo = change.getInfo();
        switch ( changeInfo.getType() ) {
            case CREATION:
            case REPLACEMENT:
                return changeInfo.getSource();
        }
        return resolveTarget( change.getEntry() );
    }

    private SvnNode getCopyDestination( PathChange change ) {
        final ChangeInfo changeInfo = change.getInfo();
        switch ( changeInfo.getType() ) {
            case CREATION:
            case REPLACEMENT:
                return resolveTarget( change.getEntry() );
        }
        return changeInfo.getSource();
    }

    private Set collectTargets( CommitItem commitItem ) {
        final Set changes = commitItem.getMergedChanges();
        // Returns null for no merged changes. Deletions whose target does not resolve are skipped,
        // so the set can also be empty.
        if ( changes == null || changes.size() == 0 ) {
            return null;
        }
        final Set result = new HashSet( changes.size() );
        for ( Iterator changesIt = changes.iterator(); changesIt.hasNext(); ) {
            final PathChange currentChange = ( PathChange ) changesIt.next();
            final SvnNode target = resolveTarget( currentChange.getEntry() );
            if ( target != null ) {
                result.add( target.getId() );
            }
        }
        return result;
    }

    private Map groupByTarget( List changes ) {
        final Map result = new LinkedHashMap();

        for ( Iterator changeIt = changes.iterator(); changeIt.hasNext(); ) {
            final PathChange change = ( PathChange ) changeIt.next();
            final SvnNode target = resolveTarget( change.getEntry() );
            List targetChanges = ( List ) result.get( target );

            if ( targetChanges == null ) {
                targetChanges = new ArrayList();
                result.put( target, targetChanges );
            }

            targetChanges.add( change );
        }

        return result;
    }

    /**
     * Resolution takes two steps: the entry name gives a node, and that node's id is looked up
     * again through findNode. Null at any step gives null.
     */
    private SvnNode resolveTarget( RefName gitNode ) {
        if ( gitNode == null ) {
            return null;
        }
        final SvnNode target = pathResolver.resolve( gitNode.getName() );
        if ( target == null ) {
            return null;
        }
        return pathResolver.findNode( target.getId() );
    }

    /**
     * A fresh session is opened per call and closed in finally; SVN failures become AppException.
     */
    private Date getRepositoryDate() {
        final SVNRepository repository = repositoryProvider.openSession( repositoryProvider.getLocation(), false );
        try {
            return readRepositoryDate( repository );
        } catch ( SVNException e ) {
            throw AppException.wrap( e );
        } finally {
            repository.closeSession();
        }
    }

    /**
     * Returns null when the latest revision has no svn:date property.
     */
    public static Date readRepositoryDate( SVNRepository repository ) throws SVNException {
        final long latestRevision = repository.getLatestRevision();
        final SVNProperties revisionProperties = repository.getRevisionProperties( latestRevision, null );
        final String repoDate = revisionProperties.getStringValue( SVNRevisionProperty.DATE );
        if ( repoDate == null ) {
            return null;
        }
        return SVNDate.parseDate( repoDate );
    }

    /**
     * Public, so callers can set the forced revision before the first commit.
     */
    public void setLastRevision( long revision ) {
        this.lastRevision = revision;
    }

    /**
     * Each of these gates is on when options is null.
     */
    private boolean isFileChangeEnabled() {
        return options == null || options.isFileChangeEnabled();
    }

    private boolean isPropertyChangeEnabled() {
        return options == null || options.isPropertyChangeEnabled();
    }

    private boolean isCommitMessageEnabled() {
        return options == null || options.isCommitMessageEnabled();
    }

    private boolean isRevisionPropsEnabled() {
        return options == null || options.isRevisionPropsEnabled();
    }

    private boolean isLockingEnabled() {
        return options == null || options.isLockingEnabled();
    }

    private boolean isAuthorEnabled() {
        return options == null || options.isAuthorEnabled();
    }

    private boolean isDateEnabled() {
        return options == null || options.isDateEnabled();
    }

    private RevisionMode getRevisionMode() {
        // With null options the mode is LATEST_REVISION, which resolveBaseRevision resolves to the
        // head revision.
        return options == null ? RevisionMode.LATEST_REVISION : options.getRevisionMode();
    }

    private int getMaxRetries() {
        return options == null ? 1 : options.getMaxRetries();
    }

    /**
     * Unlike the other gates, these two are off when options is null.
     */
    final boolean isAutoRevisionEnabled() {
        return options != null && options.isAutoRevisionEnabled();
    }

    final boolean isTransactionalEnabled() {
        return options != null && options.isTransactionalEnabled();
    }

    private List getPendingEntries() {
        return pendingEntries;
    }

}
