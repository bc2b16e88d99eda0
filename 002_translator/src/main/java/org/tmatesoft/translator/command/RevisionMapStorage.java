package org.tmatesoft.translator.command;

import sync.engine.base.core.error.FormatException;
import sync.engine.base.core.error.SyncException;
import sync.engine.base.core.model.GitId;
import sync.engine.base.core.model.MappedRevision;
import sync.engine.base.core.model.PathEntry;
import sync.engine.base.core.model.RefEntry;
import sync.engine.base.core.model.RefName;
import sync.engine.base.core.model.RefUpdater;
import app.mibelio.core.Checks;
import sync.engine.base.core.repo.CommitWalker;
import sync.engine.base.core.repo.RemoteInfo;
import sync.engine.base.core.repo.RemoteSession;
import sync.engine.base.core.repo.RepositoryContext;
import sync.engine.base.core.repo.StorageBase;
import sync.engine.base.core.repo.SvnRevision;
import sync.engine.base.core.repo.walk.CommitIterator;

import java.io.IOException;
import java.util.Collection;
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
 * Records the SVN revision of mapped Git commits as Git notes under refs/svn/map. Every mapping
 * adds one commit to that ref, and the commit's tree is the whole note map.
 */
public class RevisionMapStorage extends StorageBase {

    public static final RefName MAP_REF = RefName.create("refs/svn/map");

    private static final String AUTHOR_NAME = "subgit";
    private static final String AUTHOR_EMAIL = "notes@mapper.example";

    private final RefName mapRef;
    private final SyncMode storage;

    private String repositoryRootPath;

    public RevisionMapStorage(RepositoryContext context, SyncMode storage) {
        super(context);

        this.mapRef = MAP_REF;
        this.storage = storage;
    }

    private RefName getMapRef() {
        return mapRef;
    }

    private SyncMode getStorage() {
        if (storage == null) {
            return SyncMode.DEFAULT;
        }
        return storage;
    }

    /**
     * Exactly one public remote is required; zero or several throw.
     */
    private RemoteInfo getSingleRemote() {
        final Collection<RemoteInfo> remotes = getRepositoryContext().getRemoteConfig().getPublicRemotes();
        if (remotes.size() != 1) {
            throw new SyncException("Metadata storage supports single remote, but the number of public remotes is " + remotes.size());
        }
        return firstRemote(remotes);
    }

    private RemoteInfo firstRemote(Collection<RemoteInfo> remotes) {
        Iterator<RemoteInfo> iterator = remotes.iterator();
        Checks.checkState(iterator.hasNext());
        return iterator.next();
    }

    private void notifyMapping(SyncDirection direction, MappedRevision metadata, long commitId, GitId headCommit) {
        getStorage().record(new MappingEvent(getRepositoryContext().getRepositoryInfo().getId(), direction, metadata, commitId, headCommit));
    }

    /**
     * Returns null when the map ref is missing, has no tree, or holds no readable note for the
     * object.
     */
    public SvnRevision findRevision(GitId gitObject) {
        final GitId mapCommit = getRepositoryContext().resolve(getMapRef());
        if (mapCommit == null) {
            return null;
        }
        final GitId mapTree = GitId.ofNullable(getRepositoryContext().parseCommit(mapCommit).getTree());
        if (mapTree == null) {
            return null;
        }

        return readRevision(gitObject, mapTree);
    }

    /**
     * The message is set before insert so it becomes part of the commit. The mapping is recorded
     * as SVN_TO_GIT.
     */
    public GitId commitAndRecord(CommitBuilder commit, String message, SvnRevision revision) {
        commit.setMessage(message);
        final GitId head = getRepositoryContext().insertCommit(commit);
        mapCommit(head, revision, SyncDirection.SVN_TO_GIT);
        return head;
    }

    public void mapGitToSvn(GitId gitObject, SvnRevision revision) {
        mapCommit(gitObject, revision, SyncDirection.GIT_TO_SVN);
    }

    /**
     * Order: read the current map tip, write a note tree that keeps the earlier notes, commit it
     * on top of the tip, move the ref. The event is recorded only after the ref has moved.
     */
    public void mapCommit(GitId gitObject, SvnRevision revision, SyncDirection direction) {
        final GitId mapCommit = getRepositoryContext().resolve(getMapRef());

        final RevCommit mapCommitObject;
        final GitId mapTree;
        // First mapping: there is no map ref yet, so the note map starts empty and the new map
        // commit has no parent.
        if (mapCommit == null) {
            mapCommitObject = null;
            mapTree = null;
        } else {
            mapCommitObject = getRepositoryContext().parseCommit(mapCommit);
            mapTree = GitId.ofNullable(mapCommitObject.getTree());
        }

        final GitId mapHeadCommit = writeNotes(getRepositoryContext(), gitObject, mapTree, revision);
        updateMapRef(getRepositoryContext(), mapCommitObject, mapHeadCommit);

        final long revisionNumber = revision.getRevision();
        notifyMapping(direction, new MappedRevision(getMapRef().getName(), revisionNumber, gitObject), revisionNumber, gitObject);
    }

    @Override
    public MappedRevision createMappedRevision(String sources, String mappingsData, long commitId, GitId headCommit) {
        return super.createMappedRevision(sources, mappingsData, commitId, headCommit);
    }

    /**
     * Returns the id of the written note tree, not a commit. Reader and inserter are released on
     * every path.
     */
    private GitId writeNotes(RepositoryContext context, GitId gitObject, GitId mapTree, SvnRevision revision) {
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
                noteMap = NoteMap.readTree(reader, mapTree.getObjectId());
            } else {
                noteMap = NoteMap.newEmptyMap();
            }
            // Setting a note for an object that already has one replaces it.
            noteMap.set(gitObject.getObjectId(), formatMetadata(revision), inserter);
            final ObjectId mapTreeId = noteMap.writeTree(inserter);
            return GitId.of(mapTreeId);
        } catch (IOException ioe) {
            throw SyncException.wrap(ioe);
        } finally {
            reader.release();
            inserter.release();
        }
    }

    /**
     * Returns null when there is no tree, no note for the object, or the note blob is absent.
     */
    private SvnRevision readRevision(GitId gitObject, GitId mapTree) {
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
            final NoteMap noteMap = NoteMap.readTree(reader, mapTree.getObjectId());
            if (noteMap == null) {
                return null;
            }
            final ObjectId noteId = noteMap.get(gitObject.getObjectId());
            if (noteId == null) {
                return null;
            }
            if (!reader.has(noteId)) {
                return null;
            }
            final byte[] content = reader.open(noteId).getBytes();
            return parseMetadata(new String(content, "UTF-8"));
        } catch (IOException ioe) {
            throw SyncException.wrap(ioe);
        } finally {
            reader.release();
            inserter.release();
        }
    }

    // note text is "r<revision> <branch path relative to the repository root>"
    private String formatMetadata(SvnRevision revision) {
        final RemoteInfo remote = getSingleRemote();
        final RefEntry innerRef = (RefEntry) Checks.checkNotNull(revision.getBranchRef(remote));
        final PathEntry branchPath = remote.getLayout().getBranchPath(innerRef.getBranch(), false);
        // Example: root "repo" and branch path "/repo/trunk" give "repo/trunk", then "/trunk",
        // then "trunk", and the note reads "r42 trunk". The branch path, without its leading
        // slash, must start with the root path.
        String repositoryRootPath = this.getRepositoryRootPath();
        String branchPathStr = branchPath.getPath();
        if (branchPathStr.startsWith("/")) {
            branchPathStr = branchPathStr.substring("/".length());
        }
        branchPathStr = branchPathStr.substring(repositoryRootPath.length());
        if (branchPathStr.startsWith("/")) {
            branchPathStr = branchPathStr.substring("/".length());
        }
        final long revisionNumber = revision.getRevision();
        return "r" + revisionNumber + " " + branchPathStr;
    }

    /**
     * Asked from the server once per instance and cached without its leading slash. The session is
     * closed even when the call fails.
     */
    private String getRepositoryRootPath() {
        if (repositoryRootPath == null) {
            final RemoteInfo remote = getSingleRemote();
            final RemoteSession remoteSession = getRepositoryContext().openRemote(remote);
            final SVNRepository repository = remoteSession.getSvnRepository();
            try {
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

    /**
     * Example: "r42 trunk" has its space at 3, so the revision is "42" and the path is "trunk". A
     * missing or leading space, a non-numeric value or a negative revision throws FormatException.
     */
    private SvnRevision parseMetadata(String metadata) {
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
        final RemoteInfo remoteUrl = getSingleRemote();
        final RemoteSession remoteSession = getRepositoryContext().openRemote(remoteUrl);
        final PathEntry location = remoteSession.getRootLocation();
        final PathEntry innerLocation = location.resolve(path);
        final SvnRevision result = new SvnRevision(
                innerLocation,
                revisionValue,
                remoteSession.getRepositoryId(true)
        );
        return result;
    }

    private void failBadMetadata(String metadata) {
        throw new FormatException("Bad metadata string " + metadata + "; the format should be \"r<revision> <path>\"");
    }

    private void updateMapRef(RepositoryContext context, RevCommit commitObject, GitId mapTree) {
        final GitId newCommit = context.insertCommit(buildCommit(commitObject, mapTree));
        RefUpdater.update(context, mapRef, newCommit, true);
    }

    /**
     * Author and committer are the same fixed identity, stamped with the current time. A map
     * commit with a parent keeps the parent's message and encoding; the first one has no message.
     */
    private CommitBuilder buildCommit(RevCommit commitObject, GitId mapTree) {
        final CommitBuilder commitBuilder = new CommitBuilder();
        final PersonIdent committer = createAuthorIdent();
        commitBuilder.setAuthor(committer);
        commitBuilder.setCommitter(committer);
        commitBuilder.setTreeId(mapTree.getObjectId());
        if (commitObject != null) {
            commitBuilder.setParentId(commitObject.copy());
            commitBuilder.setEncoding(commitObject.getEncoding());
            commitBuilder.setMessage(commitObject.getFullMessage());
        }
        return commitBuilder;
    }

    public static PersonIdent createAuthorIdent() {
        long currentTime = SystemReader.getInstance().getCurrentTime();
        int tz = SystemReader.getInstance().getTimezone(currentTime);
        final PersonIdent author = new PersonIdent(AUTHOR_NAME, AUTHOR_EMAIL, currentTime, tz);
        return author;
    }

    /**
     * Walks the map history from its tip. Each map commit's own revision is the note it adds
     * compared with the next commit walked. The ref moves to the newest map commit whose revision
     * is at most the given one; when none qualifies, the ref is deleted. A missing map ref leaves
     * nothing to do.
     */
    public void resetToRevision(long revision) {
        final GitId stopCommit = getRepositoryContext().resolve(getMapRef());
        if (stopCommit == null) {
            return;
        }

        RevCommit targetCommit = null;
        RevCommit previousCommit = null;
        NoteMap previousNotes = null;
        final ObjectReader reader = getRepositoryContext().getRepository().newObjectReader();
        final RevWalk walk = new RevWalk(getRepositoryContext().getRepository());
        try {
            final RevCommit newHead = walk.lookupCommit(stopCommit.getObjectId());
            walk.parseCommit(newHead);
            final CommitIterator iterator = CommitWalker.iterate(walk, newHead);
            while (iterator.hasNext()) {
                final RevCommit actualCommit = (RevCommit) iterator.next();
                final NoteMap actualNotes = NoteMap.readTree(reader, actualCommit.getTree());
                // The first commit walked has nothing to compare with yet, so it is only held.
                if (previousCommit == null) {
                    previousCommit = actualCommit;
                    previousNotes = actualNotes;
                    continue;
                }
                long actualRevision = findRevisionNumber(reader, previousCommit, previousNotes, actualCommit, actualNotes);
                if (SVNRevision.isValidRevisionNumber(actualRevision) && actualRevision <= revision) {
                    targetCommit = previousCommit;
                    break;
                }
                previousCommit = actualCommit;
                previousNotes = actualNotes;
            }

            // Also check if there are revisions in the first rev map
            if (targetCommit == null) {
                // With no older notes to compare against, any note in the oldest commit counts.
                long actualRevision = findRevisionNumber(reader, previousCommit, previousNotes, null, null);
                if (SVNRevision.isValidRevisionNumber(actualRevision) && actualRevision <= revision) {
                    targetCommit = previousCommit;
                }
            }
            if (targetCommit != null) {
                RefUpdater.update(getRepositoryContext(), getMapRef(), GitId.of(targetCommit.toObjectId()), true);
            } else {
                RefUpdater.delete(getRepositoryContext(), getMapRef());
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
     * Returns the revision of the first note in notes1 whose object has no note in notes2; with
     * notes2 null, any note in notes1 counts. Returns -1 when no such note has readable content.
     */
    private long findRevisionNumber(ObjectReader reader, RevCommit commit1, NoteMap notes1, RevCommit commit2, NoteMap notes2) throws IOException {
        for (final Iterator<Note> iterator = notes1.iterator(); iterator.hasNext();) {
            final Note note = iterator.next();

            if (notes2 != null) {
                if (notes2.contains(note)) {
                    continue;
                }
            }

            final ObjectId noteTipId = note.getData();
            if (noteTipId != null && reader.has(noteTipId)) {
                final byte[] noteTipContent = reader.open(noteTipId).getBytes();
                final SvnRevision revision = parseMetadata(new String(noteTipContent, "UTF-8"));
                return revision.getRevision();
            }
        }

        return -1;
    }

}
