/*
 * Wraps a JGit repository together with the SVN bridge state kept beside it: repository config,
 * commit format, fetch metadata, SVN remote list and per-ref commit lookups. The static factories
 * pick a work-tree or bare location, build a FileRepository and pass it to the private
 * constructor, which registers the default URL provider formats and loads the cached state through
 * ensureLoaded. Most accessors call ensureLoaded first. It rebuilds all cached state whenever any
 * of the three guarded fields is null, and releaseResources, reopen and sync null those fields.
 * Object reads and writes each use their own RevWalk or ObjectInserter, released in finally, and
 * wrap IOException in AppException. Ref mapping calls are delegated to a lazily created
 * TagResolver.
 */
package app.mibelio.core;

import app.mibelio.core.format.CommitFormat;
import app.mibelio.core.format.NamedCommitFormat;
import app.commit.Ancestor;
import app.commit.FileSystemAccess;
import app.commit.HistoryIndex;
import app.commit.Options;
import app.commit.RefPath;
import app.commit.RefName;
import app.commit.Revision;
import app.commit.SvnContext;
import app.commit.SvnUrl;
import app.commit.TransportType;
import app.mibelio.errors.AppException;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.HashMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import lombok.SneakyThrows;

import org.eclipse.jgit.errors.IncorrectObjectTypeException;
import org.eclipse.jgit.internal.storage.file.FileRepository;
import org.eclipse.jgit.lib.CommitBuilder;
import app.mibelio.errors.ConfigIllegalValueException;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.StoredConfig;
import org.eclipse.jgit.lib.TagBuilder;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevTag;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.revwalk.filter.RevFilter;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.jgit.util.FS;
import org.eclipse.jgit.util.StringUtils;
import org.tmatesoft.svn.core.ISVNCanceller;
import org.tmatesoft.svn.core.internal.util.SVNPathUtil;

/**
 * Repository access facade.
 */
public class MibeLioRepository {

	/**
	 * Platform path encoding: sun.jnu.encoding is preferred and file.encoding is the fallback, so
	 * this can be null when neither property is set; addSvnRemote uses it as the default path
	 * encoding when file system access is not enabled.
	 */
	public static final String systemEncoding;
	static {
		String encoding = System.getProperty("sun.jnu.encoding");
		if (encoding == null)
			encoding = System.getProperty("file.encoding");
		systemEncoding = encoding;
	}

	/**
	 * True when os.name contains "windows" in any case, and false when the property is absent. It
	 * decides the default case sensitivity, the newline returned by getNewline, core.eol and
	 * needsCrlf.
	 */
	private static final boolean isWindows;
	static {
		final String osName = System.getProperty("os.name");
		isWindows = osName != null
				&& StringUtils.toLowerCase(osName).indexOf("windows") != -1;
	}

	/**
	 * One canceller instance shared by every repository object in the process.
	 */
	public static final ISVNCanceller canceller = new DefaultCanceller();

	public static void setReplacementText(String text) {
		replacementText = text;
	}

	/**
	 * Default text copied into the fetch metadata each time addSvnRemote adds a remote;
	 * setReplacementText changes it for all later calls.
	 */
	public static String replacementText = "?";
	public static int debugLevel = 0;
	public static int traceLevel = 0;

	public static void setDebugLevel(int level) {
		debugLevel = level;
	}

	public static void setTraceLevel(int level) {
		traceLevel = level;
	}

	/**
	 * Opens an existing repository, either bare or non-bare.
	 */
	public static MibeLioRepository open(File directory, SvnContext context,
			FileSystemAccess settings) {
		// Case sensitivity defaults to true everywhere except Windows.
		return openWithCaseFlag(directory, context, settings, !isWindows);
	}

	/**
	 * Opens an existing repository, either bare or non-bare.
	 */
	@SneakyThrows
	public static MibeLioRepository openWithCaseFlag(File directory,
			SvnContext context, FileSystemAccess settings,
			final boolean isCaseSensitive) {
		// The work-tree layout is tried first and the bare layout only when that is missing. If
		// neither exists, the work-tree location and isBare=false are kept, so the repository is
		// built for a directory that addSvnRemote can create later.
		GitLocation location = GitLocation.openWorkTree(directory);
		boolean isBare = false;
		if (!location.exists()) {
			GitLocation bareLocation = GitLocation.openBare(directory);
			isBare = bareLocation.exists();
			if (isBare) {
				location = bareLocation;
			}
		}
		FileRepository fileRepository;
		try {
			// Any IOException from building the repository is rethrown as AppException;
			// @SneakyThrows lets the checked exception pass without a throws clause.
			fileRepository = createFileRepository(location.getDirectory(),
					settings.getFileSystem(), isBare);
		} catch (IOException ex) {
			throw AppException.wrap(ex);
		}
		return new MibeLioRepository(location, context, settings,
				isCaseSensitive, fileRepository);
	}

	/**
	 * Creates a repository from existing jgit Repository object.
	 */
	public static MibeLioRepository fromRepository(Repository repository,
			SvnContext context, FileSystemAccess settings) {
		// A bare repository is located by its git directory and a non-bare one by its work tree,
		// matching what GitLocation.openBare and openWorkTree expect.
		final File directory = repository.isBare() ? repository.getDirectory()
				: repository.getWorkTree();
		GitLocation location = repository.isBare() ? GitLocation
				.openBare(directory) : GitLocation.openWorkTree(directory);
		return new MibeLioRepository(location, context, settings, !isWindows,
				repository);
	}

	public static FileRepository createFileRepository(File location,
			FS fs, boolean isBare) throws IOException {
		// The builder's setup() fills in the settings not given here (work tree, index, object
		// directory) from the git directory before the FileRepository is created.
		final FileRepositoryBuilder builder = new FileRepositoryBuilder();
		builder.setGitDir(location);
		builder.setFS(fs);
		if (isBare) {
			builder.setBare();
		}
		return new FileRepository(builder.setup());
	}

	public static boolean isNotWindows() {
		return !isWindows();
	}

	public static boolean isWindows() {
		return isWindows;
	}

	private MibeLioRepository(GitLocation location, SvnContext context,
			FileSystemAccess fileSystemAccess,
			final boolean caseSensitive, Repository fileRepository) {
		// Field initializers have already run at this point, so urlProviders exists. ensureLoaded
		// runs before objectCache is assigned, so the loading path must not need the cache.
		this.registerProviders();
		this.location = location;
		this.context = context;
		this.fileSystemAccess = fileSystemAccess;
		this.caseSensitive = caseSensitive;
		this.repository = fileRepository;
		this.open = true;
		this.ensureLoaded();
		this.objectCache = ObjectCache.create(context);
	}

	/**
	 * One CommitLookup per ref, created on first request by getLookup and dropped by
	 * releaseResources so a reopen reads the lookup files again.
	 */
	private final Map<RefName, CommitLookup> lookups = new HashMap<RefName, CommitLookup>();

	public HistoryIndex getObjectCreator() {
		// Created on first use without synchronization; setObjectCreator can replace it, including
		// with null, which brings back the lazy default.
		if (objectCreator == null) {
			objectCreator = new SvnObjectCreator(this);
		}
		return objectCreator;
	}

	public void setObjectCreator(HistoryIndex objectCreator) {
		this.objectCreator = objectCreator;
	}

	public RefNameResolver getRefResolver() {
		if (refResolver == null) {
			refResolver = new BranchNameResolver(this);
		}
		return refResolver;
	}

	public TagResolver getTagResolver() {
		if (tagResolver == null) {
			tagResolver = new TagNameResolver(this);
		}
		return tagResolver;
	}

	public void setTagResolver(TagResolver tagResolver) {
		this.tagResolver = tagResolver;
	}

	/**
	 * Adds a format that can find and save SVN URL providers.
	 */
	public void addUrlProvider(UrlProviderFormat urlProvider) {
		urlProviders.add(urlProvider);
	}

	public ObjectCache getObjectCache() {
		return objectCache;
	}

	public Repository getRepository() {
		// After close() this field is null, so the check here is what callers reach when they use
		// a closed repository.
		AppLogger.check(this.repository);
		return repository;
	}

	public SvnRemoteConfig getSvnConfig() {
		return svnConfig;
	}

	public RepoConfig getRepoConfig() {
		return repoConfig;
	}

	public GitLocation getLocation() {
		return location;
	}

	public boolean isFileMode() {
		return fileMode;
	}

	public boolean isIndexMissing() {
		this.ensureLoaded();
		// ensureLoaded runs first so a closed-and-released repository reloads its state before the
		// index file is checked.
		return !this.repository.getIndexFile().exists();
	}

	public Collection listRefNames() {
		this.ensureLoaded();
		// Each ref key from JGit is converted to a RefName through RefPath, so the collection
		// holds RefName objects, not strings.
		final Set allRefs = this.repository.getAllRefs().keySet();
		final Collection names = new ArrayList(allRefs.size());
		for (Object key : allRefs) {
			final String refName = (String) key;
			names.add(RefPath.of(refName).toRefName());
		}
		return names;
	}

	/**
	 * Lists all the branches and tags.
	 */
	public Collection listBranchesAndTags() {
		// A HashSet removes duplicates, and the result has no defined order.
		final Set result = new HashSet();
		for (Object refName : this.listRefNames()) {
			final RefName ref = (RefName) refName;
			final String name = ref.getName();
			// A name passes only when it is exactly HEAD or starts with one of the four prefixes;
			// names such as refs/notes/x or refs/stash are left out.
			if (name.equals("HEAD") || name.startsWith("refs/heads/")
					|| name.startsWith("refs/remotes/")
					|| name.startsWith("refs/remote-tags/")
					|| name.startsWith("refs/tags/")) {
				result.add(ref);
			}
		}
		return result;
	}

	public Collection listMatchingFiles() {
		this.ensureLoaded();
		// Directories are walked with an explicit stack instead of recursion, so deep trees cannot
		// overflow the call stack. Files come out in stack order, not sorted.
		final Collection files = new LinkedList();
		final File workTree = this.getLocation().getWorkTree();
		final Stack dirs = new Stack();
		dirs.push(workTree);
		while (!dirs.isEmpty()) {
			final File dir = (File) dirs.pop();
			for (File file : FileUtils.listFiles(dir)) {
				if (file.isDirectory()) {
					// A directory is pushed for later scanning and never added itself; only
					// regular files that the location reports as tracked are collected, relative
					// to the work tree.
					dirs.push(file);
				}
				if (file.isFile()) {
					if (this.location.isTracked(file)) {
						files.add(this.location.relativize(file));
					}
				}
			}
		}
		return files;
	}

	public FetchState getSvnMeta() {
		this.ensureLoaded();
		return this.svnMeta;
	}

	/**
	 * Returns newline according to the OS.
	 */
	public String getNewline() {
		// Chosen from the static isWindows flag, so it matches core.eol as written by
		// addSvnRemote.
		return !isWindows() ? "\n" : "\r\n";
	}

	/**
	 * Returns unix-style newline.
	 */
	public String getUnixNewline() {
		return "\n";
	}

	public FileSystemAccess getSettings() {
		return this.fileSystemAccess;
	}

	public CommitFormat getPathMapping() {
		this.ensureLoaded();
		return this.pathMapping;
	}

	public boolean isCompatibilityMode() {
		return this.svnConfig.isCompatibility();
	}

	public boolean hasSvnRoot() {
		return this.getSvnMeta().getSvnRoot() != null;
	}

	public boolean hasSvnRemotes() {
		return this.getSvnConfig().getRemotes().size() > 0;
	}

	public boolean isBare() {
		return this.repository.isBare();
	}

	public InputStream openBlob(Revision blobId) {
		return RepoHelper.openBlobStream(this.repository, blobId);
	}

	public byte[] readBlob(Revision id) {
		return RepoHelper.readBlobBytes(this.repository, id);
	}

	public Revision writeBlob(byte[] value) {
		// Writes the whole array: offset 0 and length value.length.
		return this.writeBlobRange(value, 0, value.length);
	}

	/**
	 * Write new blob from a piece of byte array.
	 *
	 * @param value
	 *            byte array contains blob data
	 * @param offset
	 *            start of the blob data in the array
	 * @param length
	 *            number of bytes to write
	 * @return id of new blob
	 */
	@SneakyThrows
	public Revision writeBlobRange(byte[] value, int offset, int length) {
		ObjectInserter ins;
		try {
			// The inserter is obtained outside the insert block, so a failure here leaves nothing
			// to release.
			ins = this.repository.getObjectDatabase().newInserter();
		} catch (ConfigIllegalValueException ex) {
			throw new AppException(ex.getMessage(), ex);
		}
		ObjectId id;
		try {
			id = ins.insert(Constants.OBJ_BLOB, value, offset, length);
		} catch (IOException ex) {
			throw AppException.wrap(ex);
		} finally {
			// The inserter is released even when insert fails, before the id is checked.
			ins.release();
		}
		// A null from wrapNonZero is treated as a failed write and reported with the repository
		// root.
		final Revision result = Revision.wrapNonZero(id);
		if (result == null) {
			throw new AppException("Couldn't write a blob to the repository at "
					+ this.location.getRoot());
		}
		return result;
	}

	@SneakyThrows
	public Revision writeBlobStream(InputStream in, long length) {
		ObjectInserter ins;
		try {
			ins = this.repository.getObjectDatabase().newInserter();
		} catch (ConfigIllegalValueException ex) {
			throw new AppException(ex.getMessage(), ex);
		}
		ObjectId id;
		try {
			// The inserter reads exactly length bytes from the stream; the caller still owns the
			// stream and closes it.
			id = ins.insert(Constants.OBJ_BLOB, length, in);
		} catch (IOException ex) {
			throw AppException.wrap(ex);
		} finally {
			ins.release();
		}
		final Revision result = Revision.wrapNonZero(id);
		if (result == null) {
			throw new AppException("Couldn't write a blob to the repository at "
					+ this.location.getRoot());
		}
		return result;
	}

	@SneakyThrows
	public void addSvnRemote(BranchInfo info, boolean bare,
			boolean isCompat, String encoding, Options options) {
		// Config state must be loaded first because the compatibility check below reads svnConfig.
		this.ensureLoaded();
		if (encoding == null) {
			// A null encoding falls back to UTF-8 when file system access is enabled, otherwise to
			// systemEncoding.
			encoding = this.fileSystemAccess.isEnabled() ? "UTF-8"
					: systemEncoding;
		}
		// The first remote fixes compatibility mode for the repository; each later remote must ask
		// for the same mode or the call fails before anything is written.
		if (this.svnConfig.getRemotes().size() > 0) {
			if (this.svnConfig.isCompatibility() != isCompat) {
				throw new AppException("The repository at "
						+ this.location.getDirectory()
						+ " already is in "
						+ (this.svnConfig.isCompatibility() ? "compatibility"
								: "incompatibility") + " mode");
			}
		} else {
			this.svnConfig.setCompatibility(isCompat);
		}
		try {
			boolean exists = this.location.exists();
			if (!exists) {
				// For a new bare repository the location is switched to the bare layout at the
				// same root. The old JGit repository is closed and replaced by one built as bare,
				// so create(bare) runs against the right directory.
				if (bare) {
					File root = this.location.getRoot();
					this.location = GitLocation.openBare(root);
					this.repository.close();
					this.repository = createFileRepository(root,
							this.fileSystemAccess.getFileSystem(), true);
					// reopen closes the new repository once and then increments its open count
					// again, so the counts stay balanced while the cached config is dropped and
					// reloaded for the new location.
					this.reopen();
				}
				this.repository.create(bare);
			}

			final StoredConfig config = this.repository.getConfig();
			// These core settings are written on every call, for existing repositories too.
			// autocrlf is true only on Windows without raw options, and filemode and symlinks come
			// from whether the git directory is writable or readable.
			config.setBoolean("core", null, "autocrlf", needsCrlf(options));
			config.setString("core", null, "eol", isWindows() ? "crlf"
					: "lf");
			config.setBoolean("core", null, "filemode",
					this.fileSystemAccess.isWritable(this.repository
							.getDirectory()));
			config.setBoolean("core", null, "symlinks",
					this.fileSystemAccess.isReadable(this.repository
							.getDirectory()));
			config.setString("svn", null, "pathnameencoding", encoding);
			// Pack memory and size limits are set only when the repository is created here, so an
			// existing repository keeps its own values.
			if (!exists) {
				config.setString("pack", null, "windowmemory", "10m");
				config.setString("pack", null, "packsizelimit", "20m");
			}
			if (bare) {
				config.setBoolean("core", null, "bare", true);
			}
			config.save();
		} catch (IOException ex) {
			throw AppException.wrap(ex);
		}
		// The name clash is checked after the config has been saved, so a repeated name still
		// leaves the repository created and configured before the exception.
		if (this.svnConfig.findRemote(info.getName()) != null) {
			throw new AppException("Failed to add svn-remote \""
					+ info.getName()
					+ "\" : remote with such name already exists");
		}
		this.svnConfig.addRemote(info);
		// The remote is added before update, so the update sees the new remote together with the
		// current config and metadata.
		this.svnConfig.update(this, this.repoConfig, this.svnMeta);
		this.svnMeta.setReplacementText(MibeLioRepository.replacementText);
		this.location.refresh();
	}

	public static boolean needsCrlf(Options options) {
		// Example: on Windows with non-raw options this is true; on any other OS it is false
		// whatever the options say.
		return isWindows() && !options.isRaw();
	}

	/**
	 * Opens a repository at another directory with the same settings.
	 */
	public MibeLioRepository withDirectory(File directory) {
		// Keeps this instance's context, settings and case flag; only the directory changes, and a
		// new JGit repository is opened.
		return openWithCaseFlag(directory, this.context, this.fileSystemAccess,
				this.caseSensitive);
	}

	public BranchRef branchRef(BranchInfo info) {
		return new BranchRef(info, this, this.objectCache);
	}

	public RemoteEntry findEntryFor(SvnUrl url, BranchInfo info) {
		// Only the given branch is checked; findEntry searches every remote.
		Ancestor node = this.resolveSvnPath(url, info);
		return node == null ? null : new RemoteEntry(info, node);
	}

	/**
	 * Finds {@link RemoteEntry} by URL.
	 */
	public RemoteEntry findEntry(SvnUrl url) {
		this.ensureLoaded();
		Ancestor node;
		// Remotes are tried in the order svnConfig returns them, and the first branch whose path
		// resolves wins.
		for (BranchInfo b : this.svnConfig.getRemotes()) {
			node = this.resolveSvnPath(url, b);
			if (node != null) {
				return new RemoteEntry(b, node);
			}
		}
		return null;
	}

	/**
	 * Finds {@link RemoteEntry} by {@link SvnEntryLocator}.
	 */
	public RemoteEntry findEntryByLocator(SvnEntryLocator locator) {
		// The locator picks the branch itself; no entry is returned when it matches no configured
		// remote or cannot locate a node in it.
		BranchInfo b = locator.findBranch(this.svnConfig.getRemotes());
		if (b == null) {
			return null;
		}
		Ancestor node = locator.locateIn(b);
		return node == null ? null : new RemoteEntry(b, node);
	}

	public NodeContent resolveOrFail(RefName name) {
		final NodeContent content = this.resolveRevision(name);
		if (content == null) {
			// throwUnresolved always throws AppException, so the next statement only tells the
			// compiler that this path ends.
			this.throwUnresolved(name);
			throw new UnsupportedOperationException();
		}
		return content;
	}
	/**
	 * Resolves {@link RefName} (refs/heads/master, for example) to a
	 * {@link NodeContent}.
	 */
	public NodeContent resolveRevision(RefName name) {
		return this.resolveRefTarget(name.toRef());
	}

	public NodeContent resolveRefTarget(RefPath name) {
		this.ensureLoaded();
		Ref ref;
		try {
			// An IOException while reading the ref is treated as "not found" and gives null, the
			// same as a missing ref.
			ref = this.repository.getRef(name.getName());
		} catch (IOException ex) {
			return null;
		}
		if (ref == null) {
			return null;
		}
		final Ref target = ref.getTarget();
		// A symbolic ref such as HEAD resolves to the name of its immediate target, not to an
		// object id.
		if (ref.isSymbolic()) {
			return new NodeContent(RefPath.of(target.getName()).toRefName());
		}
		if (target.getObjectId() != null) {
			return new NodeContent(Revision.wrap(target.getObjectId()));

		}
		// Reached for a non-symbolic ref that has no object id.
		throw new UnsupportedOperationException();
	}

	public Revision getObjectIdOrFail(RefName name) {
		final Revision id = this.getObjectId(name);
		if (id == null) {
			this.throwUnresolved(name);
			throw new UnsupportedOperationException();
		}
		return id;
	}

	public Revision getObjectId(RefName name) {
		this.ensureLoaded();
		// Always peels, so an annotated tag name resolves to the object the tag chain ends at.
		return this.peelToObjectId(name, true);
	}

	public Revision getObjectIdForRef(RefPath name) {
		return this.lookupObjectIdForRef(name);
	}

	@SneakyThrows
	public Revision peelToObjectId(RefName ref,
			boolean doPeel) {
		// Without doPeel, or when the ref is missing, the unpeeled id or null is returned
		// unchanged.
		final Revision baseId = this.getObjectIdOf(ref);
		if (baseId != null && doPeel) {
			ObjectId objectId = baseId.getId();
			RevWalk revWalk = new RevWalk(this.repository);
			Revision result;
			try {
				// peel annotated tags until a non-tag object is reached
				while (true) {
					final RevTag tag = revWalk.parseTag(objectId);
					objectId = tag.getObject().getId();
				}
			} catch (IncorrectObjectTypeException ex) {
				result = Revision.wrapNonZero(objectId);
			} catch (IOException ex) {
				throw AppException.wrap(ex);
			} finally {
				revWalk.dispose();
			}
			return result;
		}
		return baseId;
	}

	public Revision getObjectIdOf(RefName name) {
		this.ensureLoaded();
		return this.lookupObjectIdForRef(name.toRef());
	}

	public Revision lookupObjectIdForRef(RefPath name) {
		this.ensureLoaded();
		Ref ref;
		try {
			// Null is returned for a read error, a missing ref or a ref with no object id, such as
			// an unborn branch; wrapNonZero may also give null.
			ref = this.repository.getRef(name.getName());
		} catch (IOException ex) {
			return null;
		}
		if (ref == null) {
			return null;
		}
		final ObjectId id = ref.getObjectId();
		if (id == null) {
			return null;
		}
		return Revision.wrapNonZero(id);
	}

	/**
	 * Re-opens the repository.
	 */
	public void reopen() {
		// releaseResources closes the JGit repository and clears the cached state; incrementOpen
		// then takes the repository back into use and ensureLoaded rebuilds the state.
		this.releaseResources();
		this.repository.incrementOpen();
		this.open = true;
		this.ensureLoaded();
	}

	public CommitAccess forCommit(Revision commitId) {
		this.ensureLoaded();
		return new CommitAccess(this, commitId);
	}

	public CommitAccess forRef(RefName ref) {
		this.ensureLoaded();
		// Goes through peeling, so a ref that names an annotated tag opens the commit behind it;
		// an unresolvable ref throws.
		Revision commitId = this.getObjectIdOrFail(ref);
		return this.forCommit(commitId);
	}

	public Collection listSvnRefs() {
		this.ensureLoaded();
		final Collection refs = new HashSet();
		for (Object refName : this.listRefNames()) {
			final RefName ref = (RefName) refName;
			// A ref counts as an SVN ref when the tag resolver finds a mapping target for it.
			if (this.hasSvnMapping(ref)) {
				refs.add(ref);
			}
		}
		return refs;
	}

	public boolean hasSvnMapping(RefName name) {
		this.ensureLoaded();
		TagResolver resolver = this.getTagResolver();
		return resolver.findTarget(name) != null;
	}

	public void disableMapping(RefName name) {
		this.ensureLoaded();
		this.getTagResolver().disable(name);
	}

	public void enableMapping(RefName name) throws AppException {
		this.ensureLoaded();
		this.getTagResolver().enable(name);
	}

	public RefName findRefMapping(RefName sourceName) {
		this.ensureLoaded();
		TagResolver resolver = this.getTagResolver();
		return resolver.findTarget(sourceName);
	}

	public TransportType getMappingInfo(RefName name) {
		this.ensureLoaded();
		return this.getTagResolver().getMapping(name);
	}

	public void clearMapping(RefName name) throws AppException {
		this.ensureLoaded();
		this.getTagResolver().clear(name);
	}

	public void setMapping(RefName localRef, TransportType mapType,
			RefName target) throws AppException {
		this.ensureLoaded();
		this.getTagResolver().set(localRef, mapType, target);
	}

	public void setMappingNode(RefName localRef, TransportType mapType,
			Ancestor binding) throws AppException {
		this.ensureLoaded();
		this.getTagResolver().setNode(localRef, mapType, binding);
	}

	public void close() {
		// A second close does nothing because the repository is already null; after close, most
		// other methods fail because they use the null repository.
		if (this.repository == null) {
			return;
		}
		this.releaseResources();
		this.objectCache.clear();
		this.repository = null;
	}

	public void sync() {
		// Closes the JGit repository and drops the cached state without clearing the object cache
		// or nulling the repository, so later calls reload config through ensureLoaded.
		this.releaseResources();
	}

	@SneakyThrows
	public Revision getTreeId(Revision commitId) {
		RevWalk revWalk = new RevWalk(this.repository);
		RevCommit commit;
		// The commit is fully parsed inside the walk, so its tree can still be read after dispose
		// in finally.
		try {
			// The result is the id of the commit's root tree.
			commit = RepoHelper.parseCommitOrFail(revWalk, commitId.getId());
		} catch (IOException ex) {
			throw AppException.wrap(ex);
		} finally {
			revWalk.dispose();
		}
		final Revision result = Revision.wrapNonZero(commit.getTree()
				.toObjectId());
		// A zero tree id from a parsed commit is reported as a parse error naming the commit.
		if (result == null) {
			throw new AppException("An error occurred while parsing commit "
					+ commitId);
		}
		return result;
	}

	/**
	 * The commits fetched for a branch ref, read from the metadata directory once until the
	 * repository is reopened.
	 */
	public CommitLookup getLookup(RefName ref) {
		// The lookup file lies under the meta directory at lookup/ plus the ref name, so a name
		// containing slashes maps to nested directories. Each ref's lookup is created once per
		// load.
		return this.lookups.computeIfAbsent(ref, name -> new CommitLookup(
				new File(this.getLocation().getMetaDir(), "lookup/" + name.getName())));
	}

	/**
	 * Whether nothing was fetched yet for the remote.
	 */
	public boolean isFresh(String key) {
		// A recorded lastRevision below 1, for example 0, counts as never fetched.
		return this.getSvnMeta().getRevisionFor(key, "lastRevision") < 1;
	}

	/**
	 * The tree of a commit.
	 */
	public Revision treeOf(Revision commit) {
		// Goes through getCommit, so a missing or non-commit id fails there; getTreeId instead
		// checks for a zero tree id.
		return Revision.wrap(this.getCommit(commit).getTree().getId());
	}

	public void onRefEmitted(RefName name) {
		AppLogger.get().debug("Removed " + name);
	}

	public void onHeadEmitted() {
		AppLogger.get().debug("A branch head was updated");
	}

	public boolean exists() {
		return this.getLocation().exists();
	}

	/**
	 * Returns commit by its id.
	 */
	@SneakyThrows
	public RevCommit getCommit(Revision id) {
		// Each call uses its own RevWalk, disposed in finally, so the returned commit is not tied
		// to a walk that callers share.
		this.ensureLoaded();
		RevWalk walk = new RevWalk(this.repository);
		try {
			return RepoHelper.parseCommitOrFail(walk, id.getId());
		} catch (IOException ex) {
			throw AppException.wrap(ex);
		} finally {
			walk.dispose();
		}
	}

	/**
	 * Returns tag by its id.
	 *
	 * @param id
	 *            tag id
	 * @return RevTag object
	 */
	@SneakyThrows
	public RevTag getTag(Revision id) {
		// Same pattern as getCommit; an id that is not a tag fails with the wrapped
		// IncorrectObjectTypeException.
		this.ensureLoaded();
		RevWalk revWalk = new RevWalk(this.repository);
		try {
			return revWalk.parseTag(Revision.unwrap(id));
		} catch (IOException ex) {
			throw AppException.wrap(ex);
		} finally {
			revWalk.dispose();
		}
	}

	@SneakyThrows
	public Revision writeCommit(CommitBuilder commit) {
		ObjectInserter objectInserter;
		try {
			objectInserter = this.repository.newObjectInserter();
		} catch (ConfigIllegalValueException ex) {
			throw new AppException(ex.getMessage(), ex);
		}
		ObjectId objectId;
		try {
			objectId = objectInserter.insert(commit);
		} catch (IOException ex) {
			throw AppException.wrap(ex);
		} finally {
			objectInserter.release();
		}
		// Unlike the blob writers, the resulting id is not checked for zero.
		return Revision.wrap(objectId);
	}

	/**
	 * Write tag to repository
	 *
	 * @param tag
	 *            TagBuilder object
	 * @return id of new tag
	 */
	@SneakyThrows
	public Revision writeTag(TagBuilder tag) {
		ObjectInserter ins;
		try {
			ins = this.repository.newObjectInserter();
		} catch (ConfigIllegalValueException ex) {
			throw new AppException(ex.getMessage(), ex);
		}
		ObjectId id;
		try {
			id = ins.insert(tag);
		} catch (IOException ex) {
			throw AppException.wrap(ex);
		} finally {
			ins.release();
		}
		return Revision.wrap(id);
	}

	@SneakyThrows
	public void appendToFile(RefName ref, final ReflogEntry newEntry) {
		final File file = this.location.fileFor(ref);
		try {
			// The file is created only when missing; an existing file is appended to, never
			// truncated.
			if (file != null && !file.exists()) {
				file.createNewFile();
			}
		} catch (IOException ex) {
			throw AppException.wrap(ex);
		}
		FileWriter writer = null;
		try {
			// Opens in append mode with the platform default charset, and writes the entry plus
			// the OS newline, so each entry takes one line.
			writer = new FileWriter(file, true);
			writer.write(newEntry.toString());
			writer.write(this.getNewline());
		} catch (IOException ex) {
			throw AppException.wrap(ex);
		} finally {
			FileUtils.closeQuietly(writer);
		}
	}

	/**
	 * Removes all the empty folders.
	 */
	public void removeEmptyDirectories() {
		final File workTree = this.getLocation().getWorkTree();
		final Stack dirs = new Stack();
		dirs.push(workTree);
		// The tree is scanned with an explicit stack. The exists check skips directories already
		// deleted while an empty child was being removed.
		while (!dirs.isEmpty()) {
			final File dir = (File) dirs.pop();
			if (dir.exists()) {
				final File[] files = FileUtils.listFiles(dir);
				if (files.length > 0) {
					for (final File file : files) {
						if (file.isDirectory()) {
							dirs.push(file);
						}
					}
				} else {
					final File parent = dir.getParentFile();
					File currentDir = dir;
					File currentParent = parent;
					// Deletion climbs upward while each directory is empty. Example: a/b is empty
					// and a holds only b, so b is deleted, then a, and the climb stops at the work
					// tree, which itself is never deleted.
					while (!currentDir.equals(workTree)
							&& FileUtils.listFiles(currentDir).length == 0) {
						final File nextDir = currentParent;
						currentParent = currentParent.getParentFile();
						// The climb also stops once the current directory is no longer under the
						// work tree's absolute path.
						if (!SVNPathUtil.isAncestor(
								workTree.getAbsolutePath(), currentDir
										.getAbsolutePath())) {
							break;
						}
						FileUtils.delete(currentDir);
						currentDir = nextDir;
					}
				}
			}
		}
	}

	public MergeInfo mergeRevisions(Collection revisions) {
		MergeInfoBuilder builder = null;
		// Per-revision results are folded left to right starting from a null builder;
		// buildRevisionInfo returns null for revisions it cannot map, and an empty collection
		// passes null to fromBuilder.
		for (Object id : revisions) {
			final Revision revision = (Revision) id;
			final MergeInfoBuilder info = this.buildRevisionInfo(revision);
			builder = MergeInfoBuilder.merge(builder, info);
		}
		return MergeInfo.fromBuilder(builder);
	}

	/**
	 * Returns true if the metadata matches specified transport type.
	 */
	public boolean matchesMapping(TransportType type) {
		return this.getSvnMeta().matches(type);
	}

	/**
	 * Returns the options of the metadata.
	 */
	public Options getSvnOptions() {
		return this.getSvnMeta().getOptions();
	}

	/**
	 * Returns the URL of the root entry.
	 */
	public String getSvnUrlString() {
		return this.getSvnMeta().getUrlString();
	}

	/**
	 * Returns the SVN revision number corresponding to the start of the history
	 * range.
	 */
	public int getSvnStartRev() {
		return this.getSvnMeta().getStartRev();
	}

	/**
	 * Returns the most recent (latest) SVN revision number of the history
	 * range.
	 */
	public int getSvnLastRev() {
		return this.getSvnMeta().getLastRev();
	}

	@SneakyThrows
	SvnUrlProvider findSvnUrlProvider(SvnRemoteKey remoteKey, String prop,
			String option) {
		// Formats are asked in registration order, default first, legacy second, then any added
		// with addUrlProvider; the first non-null provider wins.
		for (Object urlProvider : urlProviders) {
			final UrlProviderFormat format = (UrlProviderFormat) urlProvider;
			final SvnUrlProvider found = format.findProvider(
					this, remoteKey, prop, option);
			if (found != null) {
				return found;
			}
		}
		throw new AppException("SVN URL is not specified");
	}

	@SneakyThrows
	void saveSvnUrlProvider(SvnRemoteKey remoteKey, String prop,
			String option, SvnUrlProvider entry) {
		// The first registered format that reports support for this provider saves it; if none
		// does, the call fails.
		UrlProviderFormat format = this.findFormatFor(entry);
		if (format != null) {
			format.save(this, remoteKey, prop, option, entry);
			return;
		}
		throw new AppException(
				"Cannot find corresponding format for saving SVN URL provider "
						+ entry);
	}

	private UrlProviderFormat findFormatFor(SvnUrlProvider entry) {
		for (Object urlProvider : urlProviders) {
			final UrlProviderFormat format = (UrlProviderFormat) urlProvider;
			if (format.supports(entry)) {
				return format;
			}
		}
		return null;
	}

	private void registerProviders() {
		// The registration order here sets the search order in findSvnUrlProvider and
		// findFormatFor.
		this.urlProviders.add(new DefaultUrlProvider());
		this.urlProviders.add(new LegacyUrlProvider());
	}

	@SneakyThrows
	private void removeReachable(List queue, Revision start) {
		RevWalk walk = new RevWalk(this.getRepository());
		Iterator it;
		try {
			// Every commit reachable from start is visited with no filtering, and the element
			// equal to each visited commit is removed from the queue. The walk ends early once the
			// queue is empty.
			walk.reset();
			final RevCommit commit = walk.lookupCommit(start.getId());
			walk.markStart(commit);
			walk.setRevFilter(RevFilter.ALL);
			it = walk.iterator();
			while (it.hasNext()) {
				final RevCommit rev = (RevCommit) it.next();
				queue.remove(rev);
				if (queue.size() == 0) {
					break;
				}
			}
		} catch (IOException ex) {
			throw AppException.wrap(ex);
		} finally {
			walk.dispose();
		}
	}

	/**
	 * Lists differences between two revisions using TreeDiffer.
	 */
	private CommitDiff diffCommits(Revision a, Revision b) {
		// The walker is built from commit a and compared against commit b.
		final TreeDiffer walker = new TreeDiffer(this, this.getCommit(a));
		return walker.diff(this.getCommit(b));
	}

	private MergeInfoBuilder buildRevisionInfo(Revision revision) {
		// The recorded revision is used as both the start and the end of the collected range, so
		// the merge info covers exactly one SVN revision at the node's path.
		BlobRecord record = this.getObjectCreator().find(revision);
		if (record == null) {
			return null;
		}
		RemoteEntry remoteEntry = this.findEntryByLocator(record);
		if (remoteEntry == null) {
			return null;
		}
		BranchRef ref = this.branchRef(remoteEntry.getBranch());
		Ancestor node = remoteEntry.getAncestor();
		MergeInfoCollector collector = new MergeInfoCollector(ref
				.getRefMapping());
		collector.collect(node.getPath(), record.getRevision(), record
				.getRevision());
		return collector.build();
	}

	static Ancestor resolveSvnPath(SvnUrl fullSvnPath,
			BranchInfo b) {
		final SvnUrl remoteRoot = b.getSvnUrl();
		// URLs outside the branch's root are rejected first, using their decoded forms.
		if (!SVNPathUtil.isWithinBasePath(remoteRoot.toDecodedString(),
				fullSvnPath.toDecodedString())) {
			return null;
		}
		String root = remoteRoot.getPath();
		final String given = fullSvnPath.getPath();
		// A leading slash is stripped only when present, so a root written with a slash and a path
		// without one can still be compared by SVNPathUtil.isAncestor.
		if (root.startsWith("/")) {
			root = PathUtil.stripSlash(root);
		}
		String path;
		if (given.startsWith("/")) {
			path = PathUtil.stripSlash(given);
		} else {
			path = given;
		}
		if (SVNPathUtil.isAncestor(root, path)) {
			final String relativePath = PathUtil.relativeTo(root, path);
			// The path relative to the branch root is resolved through the branch index, which may
			// also return null.
			return b.getIndex().resolve(relativePath);
		}
		return null;
	}

	@SneakyThrows
	private void throwUnresolved(RefName name) {
		throw new AppException("Cannot resolve " + name + " for repository at "
				+ this.location.getRoot());

	}

	@SneakyThrows
	private void ensureLoaded() {
		// Returns early only when all three guarded fields are set. Otherwise everything is
		// rebuilt, including fileMode and svnConfig, which the guard does not check.
		if (this.repoConfig != null && this.svnMeta != null
				&& this.pathMapping != null) {
			return;
		}
		RepoConfig config;
		try {
			config = new RepoConfig(this.repository.getConfig());
		} catch (IOException ex) {
			throw new AppException(ex.getMessage(), ex);
		}
		this.repoConfig = config;

		// repoConfig is assigned before this call, since allowsUpdate receives this repository and
		// the commit format read below comes from repoConfig.
		this.fileMode = this.fileSystemAccess.allowsUpdate(this, "core",
				"filemode", true);
		final String format = this.repoConfig.getCommitFormat();
		this.pathMapping = this.parseCommitFormat(format);

		File metaDir = this.location.getMetaDir();
		// Metadata must be loaded before svnConfig.init, which receives both the repo config and
		// this metadata.
		this.svnMeta = new FetchState(metaDir, this);
		this.svnMeta.load();

		this.svnConfig = new SvnRemoteConfig();
		this.svnConfig.init(this, this.repoConfig, this.svnMeta);
	}

	private CommitFormat parseCommitFormat(String formatStr) {
		// Only the word none, in any case, disables the format; any other value, empty included,
		// becomes a named format.
		if ("none".equalsIgnoreCase(formatStr)) {
			return CommitFormat.NONE;
		}
		return new NamedCommitFormat(formatStr);
	}

	private void releaseResources() {
		// The open flag makes sure one close matches each open count this object holds; a second
		// call does not close again.
		if (this.open) {
			this.repository.close();
			this.open = false;
		}
		this.lookups.clear();
		// Nulling these three fields makes the next ensureLoaded rebuild all the cached state.
		if (this.repoConfig != null || this.svnMeta != null
				|| this.pathMapping != null) {
			this.repoConfig = null;
			this.svnMeta = null;
			this.pathMapping = null;
		}
	}

	/**
	 * Holds UrlProviderFormat entries; the list order is the search order for both finding and
	 * saving providers.
	 */
	private final List urlProviders = new ArrayList(2);
	private final FileSystemAccess fileSystemAccess;
	private final boolean caseSensitive;
	private final ObjectCache objectCache;
	private final SvnContext context;
	private SvnRemoteConfig svnConfig;
	private Repository repository;
	/**
	 * True while this object holds an open count on the repository; reopen sets it and
	 * releaseResources clears it.
	 */
	private boolean open;
	private boolean fileMode;
	private RepoConfig repoConfig;
	private FetchState svnMeta;
	private CommitFormat pathMapping;
	/**
	 * Not final because addSvnRemote switches it to the bare layout when it creates a bare
	 * repository.
	 */
	private GitLocation location;
	private HistoryIndex objectCreator;
	private RefNameResolver refResolver;
	private TagResolver tagResolver;
}
