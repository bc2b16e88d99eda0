/*
 * Every commit passed to record, after the superclass records it, also gets a note keyed by the
 * Git commit id, and so does every mapping passed to mapGitToSvn. Writing a note reads the current
 * note tree from the map ref's tip, adds the entry and writes a new tree. That tree is committed
 * with the tip as parent, the ref is moved, and only then is the listener notified. findRevision
 * reads a note back into a BlobRecord whose URL is rebuilt from the single remote's root URL.
 * resetToRevision moves the ref back to the newest map commit whose added mapping is at or below a
 * given revision. The SVN repository root path is fetched once and then cached.
 */
package org.tmatesoft.translator.command;

import app.commit.RefName;
import app.commit.RefUpdateOp;
import app.commit.Revision;
import app.commit.SvnUrl;
import app.mibelio.core.BlobRecord;
import app.mibelio.core.BranchInfo;
import app.mibelio.core.BranchRef;
import app.mibelio.core.Checks;
import app.mibelio.core.MibeLioRepository;
import app.mibelio.core.RepoHelper;
import app.mibelio.core.SvnObjectCreator;
import app.mibelio.core.walk.RevisionIterator;
import app.mibelio.errors.SyncException;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

import org.eclipse.jgit.errors.IncorrectObjectTypeException;
import org.eclipse.jgit.errors.MissingObjectException;
import org.eclipse.jgit.lib.CommitBuilder;
import app.mibelio.errors.ConfigIllegalValueException;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.notes.Note;
import org.eclipse.jgit.notes.NoteMap;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.util.SystemReader;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.wc.SVNRevision;

/**
 * Records the SVN revision of mapped Git commits as Git notes under refs/svn/map, beside the
 * engine's own history index it extends. Every mapping adds one commit to that ref, and the
 * commit's tree is the whole note map.
 */
public class RevisionMapStorage extends SvnObjectCreator {

    /**
     * Shared ref name; each instance copies it into mapRef, which updateMapRef uses directly.
     */
    public static final RefName MAP_REF = new RefName("refs/svn/map");

    /**
     * Fixed identity for every map commit; only the timestamp changes, read anew by
     * createAuthorIdent.
     */
    private static final String AUTHOR_NAME = "subgit";
    private static final String AUTHOR_EMAIL = "notes@mapper.example";

    private final RefName mapRef;
    private final SyncMode listener;

    private final MibeLioRepository context;

    /**
     * Cached by getRepositoryRootPath on first use, without its leading slash, and never reset
     * afterwards.
     */
    private String repositoryRootPath;

    public RevisionMapStorage(MibeLioRepository context, SyncMode listener) {
        super(context);

        this.context = context;
        this.mapRef = MAP_REF;
        this.listener = listener;
    }

    private MibeLioRepository getRepositoryContext() {
        return context;
    }

    private RefName getMapRef() {
        return mapRef;
    }

    private SyncMode getListener() {
        if (listener == null) {
            return SyncMode.DEFAULT;
        }
        return listener;
    }

    /**
     * Every read and write of note text passes through here; with zero remotes or several it
     * throws, so two remotes give a message ending "is 2".
     */
    private BranchInfo getSingleRemote() {
        final Collection<BranchInfo> remotes = getRepositoryContext().getSvnConfig().getRemotes();
        if (remotes.size() != 1) {
            throw new SyncException("Metadata storage supports single remote, but the number of public remotes is " + remotes.size());
        }
        return firstRemote(remotes);
    }

    private BranchInfo firstRemote(Collection<BranchInfo> remotes) {
        Iterator<BranchInfo> iterator = remotes.iterator();
        Checks.checkState(iterator.hasNext());
        return iterator.next();
    }

    private void notifyMapping(SyncDirection direction, MappedRevision metadata, long commitId, Revision headCommit) {
        getListener().record(new MappingEvent(getRepositoryContext().getRepository().getDirectory().getPath(), direction, metadata, commitId, headCommit));
    }

    /**
     * Returns null when the map ref does not exist yet, when its tree cannot be wrapped, or when
     * the commit has no readable note.
     */
    public BlobRecord findRevision(Revision gitObject) {
        final Revision mapCommit = getRepositoryContext().getObjectId(getMapRef());
        if (mapCommit == null) {
            return null;
        }
        final Revision mapTree = Revision.wrapNonZero(getRepositoryContext().getCommit(mapCommit).getTree());
        if (mapTree == null) {
            return null;
        }

        return readRevision(gitObject, mapTree);
    }

    @Override
    public Revision insertCommit(CommitBuilder commit, String message, BlobRecord revision) {
        // The commit is written with the given message and then passed to record, which also adds
        // its note.
        commit.setMessage(message);
        final Revision head = getRepositoryContext().writeCommit(commit);
        record(head, revision);
        return head;
    }

    /**
     * A commit the engine fetched from SVN goes to its index and gets its note.
     */
    @Override
    public void record(Revision commit, BlobRecord revision) {
        super.record(commit, revision);
        mapCommit(commit, revision, SyncDirection.SVN_TO_GIT);
    }

    public void mapGitToSvn(Revision gitObject, BlobRecord revision) {
        mapCommit(gitObject, revision, SyncDirection.GIT_TO_SVN);
    }

    /**
     * Each call adds one commit to the map ref. When the ref is missing, the notes start empty and
     * the commit has no parent. Otherwise the tip's tree seeds the notes and the tip becomes the
     * parent.
     */
    public void mapCommit(Revision gitObject, BlobRecord revision, SyncDirection direction) {
        final Revision mapCommit = getRepositoryContext().getObjectId(getMapRef());

        final RevCommit mapCommitObject;
        final Revision mapTree;
        if (mapCommit == null) {
            mapCommitObject = null;
            mapTree = null;
        } else {
            mapCommitObject = getRepositoryContext().getCommit(mapCommit);
            mapTree = Revision.wrapNonZero(mapCommitObject.getTree());
        }

        // Despite its name, this holds the new note tree id, not a commit; updateMapRef wraps it
        // in a commit.
        final Revision mapHeadCommit = writeNotes(getRepositoryContext(), gitObject, mapTree, revision);
        updateMapRef(getRepositoryContext(), mapCommitObject, mapHeadCommit);

        // Notification comes only after the ref is moved, so a listener already sees the note
        // stored.
        final long revisionNumber = revision.getRevision();
        notifyMapping(direction, new MappedRevision(getMapRef().getName(), revisionNumber, gitObject), revisionNumber, gitObject);
    }

    private Revision writeNotes(MibeLioRepository context, Revision gitObject, Revision mapTree, BlobRecord revision) {
        final ObjectReader reader = context.getRepository().newObjectReader();
        final ObjectInserter inserter;
        try {
            inserter = context.getRepository().newObjectInserter();
        } catch (ConfigIllegalValueException e) {
            throw SyncException.wrap(e);
        }
        try {
            final NoteMap noteMap;
            if (mapTree != null) {
                noteMap = NoteMap.readTree(reader, mapTree.getId());
            } else {
                noteMap = NoteMap.newEmptyMap();
            }
            // NoteMap.set replaces an existing note for the same object, so mapping a commit again
            // leaves it with a single note.
            noteMap.set(gitObject.getId(), formatMetadata(revision), inserter);
            final ObjectId mapTreeId = noteMap.writeTree(inserter);
            // Flushing makes the new blob and trees readable before the tree id is returned to be
            // committed.
            inserter.flush();
            return Revision.wrap(mapTreeId);
        } catch (IOException ioe) {
            throw SyncException.wrap(ioe);
        } finally {
            // Both are released on every path, including when an IOException is rethrown.
            reader.release();
            inserter.release();
        }
    }

    private BlobRecord readRevision(Revision gitObject, Revision mapTree) {
        final ObjectReader reader = getRepositoryContext().getRepository().newObjectReader();
        final ObjectInserter inserter;
        try {
            inserter = getRepositoryContext().getRepository().newObjectInserter();
        } catch (ConfigIllegalValueException e) {
            throw SyncException.wrap(e);
        }
        try {
            if (mapTree == null) {
                return null;
            }
            final NoteMap noteMap = NoteMap.readTree(reader, mapTree.getId());
            if (noteMap == null) {
                return null;
            }
            final ObjectId noteId = noteMap.get(gitObject.getId());
            if (noteId == null) {
                return null;
            }
            // A note whose blob is missing from the object database is treated as no mapping.
            if (!reader.has(noteId)) {
                return null;
            }
            final byte[] content = reader.open(noteId).getBytes();
            // The record's date is the mapped commit's committer time, not the time the note was
            // written.
            return parseMetadata(new String(content, "UTF-8"), getRepositoryContext().getCommit(gitObject).getCommitterIdent().getWhen());
        } catch (IOException ioe) {
            throw SyncException.wrap(ioe);
        } finally {
            reader.release();
            inserter.release();
        }
    }

    // note text is "r<revision> <branch path relative to the repository root>"
    private String formatMetadata(BlobRecord revision) {
        final BranchInfo remote = getSingleRemote();
        // The revision must be locatable in the single remote, or the check throws before any text
        // is built.
        Checks.checkNotNull(revision.locateIn(remote));
        final SvnUrl branchPath = revision.getUrl();
        String repositoryRootPath = this.getRepositoryRootPath();
        String branchPathStr = branchPath.getPath();
        if (branchPathStr.startsWith("/")) {
            branchPathStr = branchPathStr.substring("/".length());
        }
        // For example, a URL path "/repos/project/branches/dev" with root "repos/project" becomes
        // "repos/project/branches/dev", then "/branches/dev", then "branches/dev". For revision 42
        // the note then reads "r42 branches/dev". The code expects the branch path to begin with
        // the root path.
        branchPathStr = branchPathStr.substring(repositoryRootPath.length());
        if (branchPathStr.startsWith("/")) {
            branchPathStr = branchPathStr.substring("/".length());
        }
        final long revisionNumber = revision.getRevision();
        return "r" + revisionNumber + " " + branchPathStr;
    }

    /**
     * The session opened for this query is closed in finally, even when the root cannot be read.
     */
    private String getRepositoryRootPath() {
        if (repositoryRootPath == null) {
            final BranchInfo remote = getSingleRemote();
            final BranchRef remoteSession = getRepositoryContext().branchRef(remote);
            final SVNRepository repository = remoteSession.getRepository();
            try {
                // Passing true makes SVNKit contact the server for the root instead of relying on
                // a cached value.
                repositoryRootPath = repository.getRepositoryRoot(true).getPath();
                if (repositoryRootPath.startsWith("/")) {
                    repositoryRootPath = repositoryRootPath.substring("/".length());
                }
            } catch (SVNException svne) {
                throw SyncException.wrap(svne);
            } finally {
                repository.closeSession();
            }
        }
        return repositoryRootPath;
    }

    private BlobRecord parseMetadata(String metadata, Date date) {
        // For example, "r42 branches/dev" splits at index 3 into the path "branches/dev" and the
        // revision text "42". A missing space or a space at index 0 fails, and the leading
        // character is skipped by position without checking that it is "r".
        final int index = metadata.indexOf(' ');
        if (index == -1 || index == 0) {
            failBadMetadata(metadata);
        }
        final String path = metadata.substring(index + 1);
        final String revision = metadata.substring("r".length(), index);
        long revisionValue = -1;
        try {
            revisionValue = Long.parseLong(revision);
        } catch (NumberFormatException nfe) {
            failBadMetadata(metadata);
        }
        if (revisionValue < 0) {
            failBadMetadata(metadata);
        }
        final BranchInfo remote = getSingleRemote();
        final BranchRef remoteSession = getRepositoryContext().branchRef(remote);
        final SvnUrl location = remoteSession.getRootUrl();
        // Appending the path to the remote's root URL undoes the root-path stripping done in
        // formatMetadata.
        final SvnUrl innerLocation = location.appendPath(path);
        return new BlobRecord(
                innerLocation,
                revisionValue,
                date
        );
    }

    /**
     * Always throws, so code after a failed check in parseMetadata never runs.
     */
    private void failBadMetadata(String metadata) {
        throw new SyncException("Bad metadata string " + metadata + "; the format should be \"r<revision> <path>\"");
    }

    private void updateMapRef(MibeLioRepository context, RevCommit commitObject, Revision mapTree) {
        final Revision newCommit = context.writeCommit(buildCommit(commitObject, mapTree));
        // The new commit has the old tip as its parent, so the ref moves forward by exactly one
        // commit per mapping.
        RefUpdateOp.updateRefTo(context, mapRef, newCommit, true);
    }

    private CommitBuilder buildCommit(RevCommit commitObject, Revision mapTree) {
        final CommitBuilder commitBuilder = new CommitBuilder();
        final PersonIdent committer = createAuthorIdent();
        commitBuilder.setAuthor(committer);
        commitBuilder.setCommitter(committer);
        commitBuilder.setTreeId(mapTree.getId());
        // Without a previous tip the commit gets no parent and no message; otherwise it takes the
        // tip as parent and reuses its encoding and full message.
        if (commitObject != null) {
            commitBuilder.setParentId(commitObject.copy());
            commitBuilder.setEncoding(commitObject.getEncoding());
            commitBuilder.setMessage(commitObject.getFullMessage());
        }
        return commitBuilder;
    }

    public static PersonIdent createAuthorIdent() {
        // Time and zone come from JGit's SystemReader, so code that installs its own SystemReader
        // controls the timestamps.
        long currentTime = SystemReader.getInstance().getCurrentTime();
        int tz = SystemReader.getInstance().getTimezone(currentTime);
        return new PersonIdent(AUTHOR_NAME, AUTHOR_EMAIL, currentTime, tz);
    }

    public void resetToRevision(long revision) {
        // Walks the map commits in walker order from the tip, pairing each commit with the next
        // one yielded. The revision a commit adds over that next commit is compared with the
        // target. Example: commits adding r10, r12 and r15 with a target of 13: r15 is skipped,
        // r12 qualifies, and the ref moves to the commit that added r12. If nothing qualifies the
        // ref is deleted.
        final Revision stopCommit = getRepositoryContext().getObjectId(getMapRef());
        if (stopCommit == null) {
            return;
        }

        RevCommit targetCommit = null;
        RevCommit previousCommit = null;
        NoteMap previousNotes = null;
        final ObjectReader reader = getRepositoryContext().getRepository().newObjectReader();
        final RevWalk walk = new RevWalk(getRepositoryContext().getRepository());
        try {
            final RevCommit newHead = walk.lookupCommit(stopCommit.getId());
            walk.parseCommit(newHead);
            final RevisionIterator iterator = RepoHelper.newCommitWalker(walk, newHead);
            while (iterator.hasNext()) {
                final RevCommit actualCommit = (RevCommit) iterator.next();
                final NoteMap actualNotes = NoteMap.readTree(reader, actualCommit.getTree());
                if (previousCommit == null) {
                    previousCommit = actualCommit;
                    previousNotes = actualNotes;
                    continue;
                }
                long actualRevision = findRevisionNumber(reader, previousCommit, previousNotes, actualCommit, actualNotes);
                // isValidRevisionNumber rejects the -1 returned when a commit added no readable
                // note, so such commits are passed over.
                if (SVNRevision.isValidRevisionNumber(actualRevision) && actualRevision <= revision) {
                    targetCommit = previousCommit;
                    break;
                }
                previousCommit = actualCommit;
                previousNotes = actualNotes;
            }

            // Also check if there are revisions in the first rev map
            if (targetCommit == null) {
                // The last commit seen has no older commit to compare with, so all of its notes
                // count.
                long actualRevision = findRevisionNumber(reader, previousCommit, previousNotes, null, null);
                if (SVNRevision.isValidRevisionNumber(actualRevision) && actualRevision <= revision) {
                    targetCommit = previousCommit;
                }
            }
            if (targetCommit != null) {
                RefUpdateOp.updateRefTo(getRepositoryContext(), getMapRef(), Revision.wrap(targetCommit.toObjectId()), true);
            } else {
                RefUpdateOp.deleteRef(getRepositoryContext(), getMapRef());
            }
        } catch (IncorrectObjectTypeException ioth) {
            throw SyncException.wrap(ioth);
        } catch (MissingObjectException mioe) {
            throw SyncException.wrap(mioe);
        } catch (IOException ioe) {
            throw SyncException.wrap(ioe);
        } finally {
            walk.dispose();
            reader.release();
        }
    }

    /**
     * Returns the revision of the first note in notes whose object has no note in olderNotes; with
     * olderNotes null, any note in notes counts. Returns -1 when no such note has readable content.
     */
    private long findRevisionNumber(ObjectReader reader, RevCommit commit, NoteMap notes, RevCommit olderCommit, NoteMap olderNotes) throws IOException {
        for (final Iterator<Note> iterator = notes.iterator(); iterator.hasNext();) {
            final Note note = iterator.next();

            if (olderNotes != null) {
                // A Note is the id of the object it annotates, so this skips objects already noted
                // in the older map even if their note text changed.
                if (olderNotes.contains(note)) {
                    continue;
                }
            }

            final ObjectId noteTipId = note.getData();
            if (noteTipId != null && reader.has(noteTipId)) {
                final byte[] noteTipContent = reader.open(noteTipId).getBytes();
                // The map commit's date is passed only because parseMetadata needs one; only the
                // revision number is used.
                final BlobRecord revision = parseMetadata(new String(noteTipContent, "UTF-8"), commit.getCommitterIdent().getWhen());
                return revision.getRevision();
            }
        }

        return -1;
    }

}
