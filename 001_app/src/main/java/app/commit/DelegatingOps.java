/*
 * Adapts a RepositoryHook to the SyncListener interface, always enabled, handing the hook the
 * repository's directory instead of the repository object. Most callbacks wrap the hook call with
 * repository.sync() before it and reopen() after it. onClose does neither. allowsUpdate and the
 * file system and permission queries go straight to the delegate. onRelocate also keeps the
 * source's two state files as they were before the hook ran.
 */
package app.commit;

import app.mibelio.errors.SvnRemoteException;
import app.mibelio.core.FileUtils;
import app.mibelio.core.MibeLioRepository;
import app.mibelio.core.NodeContent;

import java.io.File;
import java.util.List;

import org.eclipse.jgit.util.FS;

public class DelegatingOps implements SyncListener {
	private final RepositoryHook delegate;

	public DelegatingOps(RepositoryHook delegate) {
		this.delegate = delegate;
	}

	@Override
	public boolean isEnabled() {
		return true;
	}

	@Override
	public boolean allowsUpdate(MibeLioRepository repository, String name, String value, boolean force) {
		return this.delegate.allowsUpdate(repository, name, value, force);
	}

	public void applyList(MibeLioRepository repository, List entries) throws SvnRemoteException {
		repository.sync();
		this.delegate.applyList(repository.getLocation().getDirectory(), entries);
		repository.reopen();
	}

	public void onRefUpdate(MibeLioRepository repository, NodeContent content, Revision oldRevision, Revision newRevision) throws SvnRemoteException {
		repository.sync();
		this.delegate.updateRef(repository.getLocation().getDirectory(), content, oldRevision, newRevision);
		repository.reopen();
	}

	public void onSync(MibeLioRepository repository, boolean first, boolean second) {
		repository.sync();
		this.delegate.sync(repository.getLocation().getDirectory(), first, second);
		repository.reopen();
	}

	public void onMessage(MibeLioRepository repository, String message) {
		repository.sync();
		this.delegate.handleMessage(repository.getLocation().getDirectory(), message);
		repository.reopen();
	}

	public void onOpen(MibeLioRepository repository) {
		repository.sync();
		this.delegate.open(repository.getLocation().getDirectory());
		repository.reopen();
	}

	public void onClose(MibeLioRepository repository) {
		// Unlike the other repository callbacks, this neither syncs nor reopens the repository.
		this.delegate.close(repository.getLocation().getDirectory());
	}

	public void onUpdate(MibeLioRepository repository, NodeContent content, boolean force) {
		// The target is the content's own id when it has one, else the id its ref resolves to
		// through getObjectIdOrFail. Both this lookup and the HEAD lookup run before sync.
		Revision target = content.hasId() ? content.getId() : repository.getObjectIdOrFail(content.getRef());
		Revision head = repository.getObjectId(RefName.HEAD);
		repository.sync();
		// A target equal to the current HEAD id selects updateHeadInPlace. Any other target
		// selects updateHead.
		if (target.equals(head)) {
			this.delegate.updateHeadInPlace(repository.getLocation().getDirectory(), content, force);
		} else {
			this.delegate.updateHead(repository.getLocation().getDirectory(), content, force);
		}

		repository.reopen();
	}

	public void onRelocate(MibeLioRepository repository, MibeLioRepository source) {
		repository.sync();
		source.sync();
		// Both state files are read before relocate and written back after it, so whatever
		// relocate does to them is undone. A file that was missing is read as null.
		File primaryFile = source.getLocation().getPrimaryStateFile();
		File secondaryFile = source.getLocation().getSecondaryStateFile();
		byte[] primaryBytes = this.readFileBytes(primaryFile);
		byte[] secondaryBytes = this.readFileBytes(secondaryFile);
		// The hook gets the target directory, the source directory and the ref names listed from
		// the target repository.
		this.delegate.relocate(repository.getLocation().getDirectory(), source.getLocation().getDirectory(), repository.listRefNames());
		this.restoreFile(primaryFile, primaryBytes);
		this.restoreFile(secondaryFile, secondaryBytes);
		// Both repositories are reopened, target first, after the state files are restored.
		repository.reopen();
		source.reopen();
	}

	private void restoreFile(File file, byte[] content) {
		// A file absent before (null content) is deleted if relocate made it; otherwise its saved
		// bytes are restored, also when relocate deleted it.
		if (file.isFile() || content != null) {
			if (content == null) {
				FileUtils.delete(file);
			} else {
				FileUtils.write(file, content);
			}
		}

	}

	private byte[] readFileBytes(File file) {
		// null stands for "not a regular file", which restoreFile uses to decide on deletion.
		return file.isFile() ? FileUtils.readBytes(file) : null;
	}

	public FS getFileSystem() {
		return this.delegate.getFileSystem();
	}

	public boolean isWritable(File file) {
		return this.delegate.isWritable(file);
	}

	public boolean isReadable(File file) {
		return this.delegate.isReadable(file);
	}
}
