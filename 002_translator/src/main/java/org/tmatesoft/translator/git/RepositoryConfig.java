/*
 * Configures a Git repository for translation against an SVN repository by turning command options
 * into a stored translator config. The constructor applies defaults, and configure copies each
 * option that is given. run then writes the config in one pass: it refuses repositories that are
 * already configured or linked, creates missing authors and passwords files, fills the layout with
 * general, SVN mapping, group and daemon settings, saves it and registers the change.
 * configureDirectory is a separate static step that makes sure the target directory holds a bare
 * Git repository with the Git defaults applied.
 */
package org.tmatesoft.translator.git;

import app.commit.SvnUrl;

import java.io.File;
import java.io.IOException;
import java.util.Collections;

import lombok.SneakyThrows;

import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.RepositoryBuilder;
import org.eclipse.jgit.lib.StoredConfig;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.svn.core.wc.SVNWCUtil;
import org.tmatesoft.translator.cli.BuiltInFeatures;
import org.tmatesoft.translator.cli.CommandOptions;
import org.tmatesoft.translator.cli.changes.ConfigChange;
import org.tmatesoft.translator.command.AbstractCommand;
import org.tmatesoft.translator.command.RepositoryLocator;
import org.tmatesoft.translator.svn.SvnRepository;
import org.tmatesoft.translator.config.DaemonSettings;
import org.tmatesoft.translator.config.StreamUtil;
import org.tmatesoft.translator.config.TranslatorConfig;
import org.tmatesoft.translator.logging.Log;
import org.tmatesoft.translator.util.FileUtil;
import org.tmatesoft.translator.util.GitConfigException;
import org.tmatesoft.translator.util.InvalidRepositoryException;
import org.tmatesoft.translator.util.Resources;
import org.tmatesoft.translator.util.TranslatorException;
import org.tmatesoft.translator.util.ValidationException;

public class RepositoryConfig extends AbstractCommand {

	private static final String USER_NAME = "subgit";
	private static final String DEFAULT_GROUP = "default";

	private SvnUrl location;
	/**
	 * Negative values mean no start revision, and getRevision reports every such value as -1.
	 */
	private long revision;
	/**
	 * Daemon idle limit. setLimit folds any negative value to -1, which applyTranslatorSettings
	 * turns into an infinite idle timeout.
	 */
	private int limit;

	private String prefix;
	private File authorsFile;

	/**
	 * The trunk, branches, tags and shelves paths stay null unless configure sets them, and null
	 * selects the built-in mapping in applySvnSettings.
	 */
	private String trunkPath;
	private String branchesPath;
	private String tagsPath;
	private String shelvesPath;

	public RepositoryConfig(SubGitRepository repository) {
		super(repository);
		withDefaults();
	}

	public RepositoryConfig setLocation(SvnUrl location) {
		this.location = location;
		return this;
	}

	public SvnUrl getLocation() {
		return location;
	}

	public long getRevision() {
		return revision < 0 ? -1 : revision;
	}

	public RepositoryConfig setRevision(long revision) {
		this.revision = revision;
		return this;
	}

	public RepositoryConfig setLimit(int limit) {
		this.limit = limit >= 0 ? limit : -1;
		return this;
	}

	public RepositoryConfig setPrefix(String prefix) {
		this.prefix = prefix;
		return this;
	}

	public RepositoryConfig setAuthorsFile(File authorsFile) {
		this.authorsFile = authorsFile;
		return this;
	}

	public RepositoryConfig setTrunkPath(String trunkPath) {
		this.trunkPath = trunkPath;
		return this;
	}


	public RepositoryConfig setBranchesPath(String branchesPath) {
		this.branchesPath = branchesPath;
		return this;
	}

	public RepositoryConfig setTagsPath(String tagsPath) {
		this.tagsPath = tagsPath;
		return this;
	}


	public RepositoryConfig setShelvesPath(String shelvesPath) {
		this.shelvesPath = shelvesPath;
		return this;
	}

	public int getLimit() {
		return limit;
	}

	public String getPrefix() {
		return prefix;
	}

	public File getAuthorsFile() {
		return authorsFile;
	}

	public String getTrunkPath() {
		return trunkPath;
	}

	public String getBranchesPath() {
		return branchesPath;
	}

	public String getTagsPath() {
		return tagsPath;
	}

	public String getShelvesPath() {
		return shelvesPath;
	}

	/**
	 * The mapping paths are not touched here, so right after the constructor they are null. The
	 * prefix defaults to the local host name.
	 */
	@Override
	public RepositoryConfig withDefaults() {
		super.withDefaults();
		return setRevision(-1)
				.setLimit(-1)
				.setPrefix(getLocalHostName())
				.setAuthorsFile(null)
				;
	}

	/**
	 * Only non-null options replace the current values, so defaults survive for anything not
	 * given.
	 */
	@Override
	public RepositoryConfig configure(CommandOptions config) {
		super.configure(config);
		String prefix = config.getPrefix();
		if (prefix != null) {
			setPrefix(prefix);
		}

		File authorsFile = config.getAuthorsFile();
		if (authorsFile != null) {
			setAuthorsFile(authorsFile);
		}

		String trunkPath = config.getTrunkPath();
		if (trunkPath != null) {
			setTrunkPath(trunkPath);
		}

		String branchesPath = config.getBranchesPath();
		if (branchesPath != null) {
			setBranchesPath(branchesPath);
		}

		String tagsPath = config.getTagsPath();
		if (tagsPath != null) {
			setTagsPath(tagsPath);
		}

		String shelvesPath = config.getShelvesPath();
		if (shelvesPath != null) {
			setShelvesPath(shelvesPath);
		}

		// Revision and limit are copied unconditionally. For example, a limit of -5 is stored as
		// -1.
		return setRevision(config.getRevision())
				.setLimit(config.getLimit());
	}

	/**
	 * Returns the same File once it holds a bare Git repository. Checked exceptions escape
	 * undeclared through SneakyThrows.
	 */
	@SneakyThrows
	public static File configureDirectory(File gitRepositoryDir) {
		if (gitRepositoryDir.isFile()) {
			throw ValidationException.create("Cannot configure '%s', it is not a directory, it is a file.", gitRepositoryDir);
		}
		if (gitRepositoryDir.isDirectory()) {
			// An existing but empty directory is treated like a missing one and gets a fresh bare
			// repository.
			if (FileUtil.isEmptyDirectory(gitRepositoryDir)) {
				createBareRepository(gitRepositoryDir);
			} else {
				// A non-empty directory must resolve to a Git dir, open with mustExist set, and be
				// bare. Any failure raises a ValidationException.
				File gitDir = RepositoryLocator.findGitDir(gitRepositoryDir);
				if (gitDir == null) {
					throw ValidationException.create("Cannot configure '%s', it is not an empty directory, but not a Git repository.", gitRepositoryDir);
				}
				RepositoryBuilder builder = new RepositoryBuilder();
				builder.setMustExist(true);
				builder.setGitDir(gitDir);
				Repository repo;
				try {
					builder.setup();
					repo = builder.build();
				} catch (IOException e) {
					throw ValidationException.create("Cannot configure '%s', it is not an empty directory, but not a Git repository.", gitRepositoryDir);
				}
				if (!repo.isBare()) {
					throw ValidationException.create("Cannot configure Git repository at '%s', it is not bare.", gitRepositoryDir);
				}
				// Existing bare repositories also get the Git defaults written into their config.
				applyConfigDefaults(repo);
				repo.close();
			}
		} else {
			// The path is neither a file nor a directory, so it does not exist yet and the
			// repository is created there.
			createBareRepository(gitRepositoryDir);
		}
		return gitRepositoryDir;
	}

	@SneakyThrows
	private static void createBareRepository(File gitRepositoryDir) {
		RepositoryBuilder builder = new RepositoryBuilder();
		// mustExist is false so the builder accepts a path with no repository, and create(true)
		// then lays out a bare one.
		builder.setMustExist(false);
		builder.setGitDir(gitRepositoryDir);
		builder.setBare();
		Repository repo;
		try {
			builder.setup();
			repo = builder.build();
			repo.create(true);
		} catch (IOException e) {
			throw ValidationException.wrap(e, "Cannot create bare Git repository at '%s' : %s", gitRepositoryDir, e.getMessage());
		}
		applyConfigDefaults(repo);
		repo.close();
	}

	private static void applyConfigDefaults(Repository repo) {
		// A failure to save the config is only logged, so repository creation still succeeds
		// without the defaults.
		try {
			StoredConfig config = repo.getConfig();
			FileUtil.applyGitDefaults(config);
			config.save();
		} catch (IOException e) {
			Log.get().error(e);
		}
	}

	@Override
	public void run() throws TranslatorException {
		File configFile = getRepository().getConfigFile();

		// Both checks run before anything is written: a directory in the config file's place, or
		// an existing config file, stops the command.
		if (configFile.isDirectory()) {
			throw GitConfigException.create("Cannot create configuration file at '%s'; it is a directory.", configFile);
		}
		if (configFile.isFile()) {
			throw GitConfigException.create("The repository at '%s' is already configured.", getRepository().getDirectory());
		}

		SvnRepository configuredRepository = null;
		// InvalidRepositoryException is the expected outcome here. A non-null result means the Git
		// repository is already linked, and the command fails.
		try {
			configuredRepository = SvnRepository.fromGitRepository(getRepository().getDirectory());
		} catch (InvalidRepositoryException e) {
			// ok, indeed not configured yet
		}

		if (configuredRepository != null) {
			throw GitConfigException.create("Git repository at '%s' is already linked to SVN repository at '%s'.",
					getRepository().getDirectory(), configuredRepository.getRepositoryDir());
		}

		// The four repository directories are registered with the settings before files are
		// created in them, and the listener is flushed afterwards.
		getSettings().registerDirectory(getRepository().getBaseDir());
		getSettings().registerDirectory(getRepository().getSubgitDir());
		getSettings().registerDirectory(getRepository().getLogsDir());
		getSettings().registerDirectory(getRepository().getLibDir());
		getListener().flush();

		File libDir = getRepository().getLibDir();
		boolean hasJsvn;
		// When isEnabled is false, libDir is assumed to carry the features and becomes the daemon
		// classpath. Otherwise the built-in features must load and be present in libDir.
		if (isEnabled()) {
			BuiltInFeatures features = BuiltInFeatures.load(getLogger());
			hasJsvn = features != null && features.hasFeatures(libDir);
		} else {
			hasJsvn = true;
		}

		// create the default authors and passwd files when missing
		File authorsFile = getRepository().getAuthorsFile();
		// Existing authors and passwords files are left as they are. New ones are registered first
		// and then filled from bundled resources.
		if (!authorsFile.exists()) {
			getSettings().registerFile(authorsFile);
			writeAuthorsFile(authorsFile);
		}

		File passwdFile = getRepository().getPasswdFile();
		if (!passwdFile.exists()) {
			getSettings().registerFile(passwdFile);
			writePasswdFile(passwdFile);
		}

		RepositoryLayout layout = RepositoryLayout.fromArea(getRepository());

		layout.reset();

		// false is passed so the config backend is not reset. The returned layout is not needed.
		applyGeneralSettings(layout, false);

		// SVN to Git mapping
		applySvnSettings(layout);
		configureDefaultGroup(layout);

		// Daemon settings go into the layout's own TranslatorConfig, so the save below stores them
		// too.
		applyTranslatorSettings(layout.getConfig(), libDir, hasJsvn);

		getListener().flush();

		// The layout is saved and released before its snapshot is registered as a ConfigChange,
		// and the context is refreshed last.
		layout.save();
		layout.release();

		getSettings().register(new ConfigChange(layout.getSnapshot()));

		getContext().refresh();
	}

	private void writeAuthorsFile(File authorsFile) {
		// The bundled text plus one line separator is written in the command's encoding. A write
		// failure is logged, not thrown, so run carries on.
		String authors = StreamUtil.readString(Resources.getInstance().open("authors"));
		try {
			SVNFileUtil.writeToFile(authorsFile, authors + FileUtil.lineSeparator(), ENCODING);
		} catch (SVNException e) {
			Log.get().error(e);
		}
	}

	private void writePasswdFile(File passwdFile) {
		String passwd = StreamUtil.readString(Resources.getInstance().open("passwd"));
		try {
			// The passwords file gets the bundled text, a line separator and one entry for
			// USER_NAME. Errors are only logged.
			SVNFileUtil.writeToFile(passwdFile, passwd + FileUtil.lineSeparator() + USER_NAME + " " + "secret", ENCODING);
		} catch (SVNException e) {
			Log.get().error(e);
		}
	}

	private void applySvnSettings(RepositoryLayout layout) {
		layout.getSvnSettings().setLocation(getLocation());

		// getRevision maps negatives to -1, so a revision is stored only when it was set to zero
		// or more.
		if (getRevision() >= 0) {
			layout.getSvnSettings().setRevision(getRevision());
		}

		layout.getSvnSettings().setTrunkMapping(getTrunkPath() == null ? "trunk:refs/heads/master" : getTrunkPath() + ":refs/heads/master");
		layout.getSvnSettings().setBranchesMapping(getBranchesPath() == null ? "branches/*:refs/heads/*" : getBranchesPath() + "/*:refs/heads/*");
		layout.getSvnSettings().setTagsMapping(getTagsPath() == null ? "tags/*:refs/tags/*" : getTagsPath() + "/*:refs/tags/*");
		layout.getSvnSettings().setShelvesMapping(getShelvesPath() == null ? "shelves/*:refs/shelves/*" : getShelvesPath() + "/*:refs/shelves/*");
		// The fetch, retry and connect values are fixed, and merge info and ignores are not
		// translated.
		layout.getSvnSettings().setFetchInterval(60);
		layout.getSvnSettings().setRetryInterval(30);
		layout.getSvnSettings().setConnectTimeout(60);
		layout.getSvnSettings().setTranslateMergeInfo(false);
		layout.getSvnSettings().setTranslateIgnores(false);
	}

	private void configureDefaultGroup(RepositoryLayout layout) {
		// DEFAULT_GROUP is the only group, and it reads passwords from the repository's passwd
		// file.
		layout.getSvnSettings().setGroups(Collections.singletonList(DEFAULT_GROUP));

		layout.getGroupSettings(DEFAULT_GROUP).setPasswordsFile(getRepository().getPasswdFile());
		// SVNKit's default configuration directory is used when it resolves. Otherwise the group
		// is marked as having no config dir.
		File configDir = SVNWCUtil.getDefaultConfigurationDirectory();
		if (configDir != null) {
			layout.getGroupSettings(DEFAULT_GROUP).setNoConfigDir(false);


			layout.getGroupSettings(DEFAULT_GROUP).setConfigDir(configDir);
		} else {
			layout.getGroupSettings(DEFAULT_GROUP).setNoConfigDir(true);
		}
	}

	private RepositoryLayout applyGeneralSettings(RepositoryLayout layout, boolean resetConfigBackend) {
		layout.setResetConfigBackend(resetConfigBackend);
		layout.setLogsDir(getRepository().getLogsDir());
		layout.setErrorFile(getRepository().getErrorFile());
		// An authors file given in the options wins over the repository's own authors file.
		layout.setAuthorsFile(getAuthorsFile() != null ? getAuthorsFile() : getRepository().getAuthorsFile());
		layout.setEncoding(ENCODING);
		layout.setPrefix(getPrefix());
		return layout;
	}

	private void applyTranslatorSettings(TranslatorConfig translator, File libDir, boolean hasJsvn) {
		DaemonSettings settings = new DaemonSettings(translator);

		settings.setPidFile(getRepository().getDaemonPidFile());
		// A negative limit gives an infinite idle timeout. Zero or more is passed through
		// unchanged.
		if (getLimit() < 0) {
			settings.setInfiniteIdleTimeout();
		} else {
			settings.setIdleTimeout(getLimit());
		}


		// When the features are present, the daemon loads classes from libDir. Otherwise it reuses
		// the logger's classpath.
		if (hasJsvn) {
			settings.setClasspathDir(libDir);
		} else {
			settings.setClasspath(getLogger().getClasspath());
		}
	}


}
