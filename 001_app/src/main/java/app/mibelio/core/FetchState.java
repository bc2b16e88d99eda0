/*
 * Reads and writes a repository's fetch metadata as a git-style config file named "metadata"
 * inside the metadata directory. Getters read the in-memory config filled by load(); setters
 * change only that in-memory config, so callers must call save() to persist them. Global settings
 * live in the plain [fetch] section, while per-remote values such as revisions, UUIDs and excluded
 * paths sit in a [fetch "key"] subsection named after the remote.
 */
package app.mibelio.core;

import java.io.File;
import java.io.IOException;

import org.eclipse.jgit.errors.ConfigInvalidException;
import org.eclipse.jgit.storage.file.FileBasedConfig;

import app.commit.Ancestor;
import app.commit.Options;
import app.commit.Revision;
import app.commit.TransportType;
import app.mibelio.errors.AppException;

/**
 * The fetch metadata of a repository, kept in the file "metadata" of the SVN metadata directory.
 */
public class FetchState {

    private static final String SECTION = "fetch";

    private final File metaDir;
    private final FileBasedConfig config;

    public FetchState(File metaDir, MibeLioRepository repo) {
        this.metaDir = metaDir;
        // Nothing is read here; until load() runs, every getter returns its default.
        this.config = new FileBasedConfig(new File(metaDir, "metadata"), repo.getSettings().getFileSystem());
    }

    /**
     * Returns this so construction and loading can be chained; both read and parse failures
     * surface as AppException.
     */
    public FetchState load() {
        try {
            config.load();
        } catch (IOException e) {
            throw AppException.wrap(e);
        } catch (ConfigInvalidException e) {
            throw AppException.wrap(e);
        }
        return this;
    }

    public void save() {
        // The directory is created first, since the file is written inside it; failing to create
        // it throws.
        if (!metaDir.isDirectory() && !metaDir.mkdirs()) {
            throw new AppException("Cannot create directory " + metaDir);
        }
        try {
            config.save();
        } catch (IOException e) {
            throw AppException.wrap(e);
        }
    }

    /**
     * The root this repository was fetched under, or null.
     */
    public String getSvnRoot() {
        return config.getString(SECTION, null, "root");
    }

    public String getUrlString() {
        return config.getString(SECTION, null, "url");
    }

    void setUrlString(String url) {
        config.setString(SECTION, null, "url", url);
    }

    /**
     * Defaults to 0 when unset, unlike the per-remote revisions below, which default to -1.
     */
    public int getStartRev() {
        return config.getInt(SECTION, null, "startRevision", 0);
    }

    public int getLastRev() {
        return config.getInt(SECTION, null, "lastRevision", 0);
    }

    public void setReplacementText(String text) {
        config.setString(SECTION, null, "replacementText", text);
    }

    public Options getOptions() {
        // Argument order must match the Options constructor and setOptions: eol style, keyword
        // expansion, property filtering, create parents, externals handling. Unset keys default to
        // true, false, false, true, false respectively.
        return new Options(config.getBoolean(SECTION, null, "eolStyle", true),
                config.getBoolean(SECTION, null, "keywordExpansion", false),
                config.getBoolean(SECTION, null, "propertyFiltering", false),
                config.getBoolean(SECTION, null, "createParents", true),
                config.getBoolean(SECTION, null, "externalsHandling", false));
    }

    public void setOptions(Options options) {
        config.setBoolean(SECTION, null, "eolStyle", options.isEolStyle());
        config.setBoolean(SECTION, null, "keywordExpansion", options.isKeywordExpansion());
        config.setBoolean(SECTION, null, "propertyFiltering", options.isPropertyFiltering());
        config.setBoolean(SECTION, null, "createParents", options.isCreateParents());
        config.setBoolean(SECTION, null, "externalsHandling", options.isExternalsHandling());
    }

    /**
     * Binds the metadata to a remote. Only a strict binding makes matches() true for it.
     */
    public void configure(TransportType transport, boolean strict) {
        config.setString(SECTION, null, "remote", transport.toString());
        config.setBoolean(SECTION, null, "strict", strict);
    }

    public boolean matches(TransportType transport) {
        // Both conditions are needed: a binding stored with strict false never matches, even for
        // the same remote name, and an unbound file never matches.
        return config.getBoolean(SECTION, null, "strict", false)
                && transport.toString().equals(config.getString(SECTION, null, "remote"));
    }

    public void setDepth(int depth) {
        config.setInt(SECTION, null, "depth", depth);
    }

    public void setLimit(int limit) {
        config.setInt(SECTION, null, "limit", limit);
    }

    public boolean shouldFetchProperties() {
        // The fetch toggles here default to true when unset, except full history, which defaults
        // to false.
        return config.getBoolean(SECTION, null, "fetchProperties", true);
    }

    public boolean shouldFetchContents() {
        return config.getBoolean(SECTION, null, "fetchContents", true);
    }

    public boolean shouldFetchDeletions() {
        return config.getBoolean(SECTION, null, "fetchDeletions", true);
    }

    public boolean shouldFollowCopies() {
        return config.getBoolean(SECTION, null, "followCopies", true);
    }

    public boolean shouldFetchFullHistory() {
        return config.getBoolean(SECTION, null, "fetchFullHistory", false);
    }

    /**
     * The revision a remote's history starts at, -1 when not known yet.
     */
    public long getBaseRevision(TransportType transport) {
        // Uses the remote's name as the subsection, so this reads the same key as getRevisionFor
        // with that name.
        return getRevisionFor(transport.toString());
    }

    public long getHistoryRevision(TransportType transport) {
        // Clamps the unknown value -1 to 0; a known base such as 42 passes through unchanged.
        return Math.max(0, getBaseRevision(transport));
    }

    public long getRevisionFor(String key) {
        return getRevisionFor(key, "baseRevision");
    }

    public void setRevisionFor(String key, long revision) {
        setRevisionFor(key, "baseRevision", revision);
    }

    public long getMinimalRevisionFor(String key) {
        return getRevisionFor(key, "minimalRevision");
    }

    public void setMinimalRevisionFor(String key, long revision) {
        setRevisionFor(key, "minimalRevision", revision);
    }

    public long getRevisionFor(String key, String name) {
        // Example: key "origin" and name "baseRevision" read baseRevision from [fetch "origin"],
        // giving -1 when it is absent.
        return config.getLong(SECTION, key, name, -1);
    }

    public void setRevisionFor(String key, String name, long revision) {
        config.setLong(SECTION, key, name, revision);
    }

    public String getString(String section, String key, String name) {
        return config.getString(section, key, name);
    }

    public void setString(String section, String key, String name, String value) {
        config.setString(section, key, name, value);
    }

    /**
     * The remote the metadata is bound to, or null.
     */
    public TransportType getRemote() {
        String remote = config.getString(SECTION, null, "remote");
        // Wraps the stored name without checking it against the configured remotes.
        return remote == null ? null : new TransportType(remote);
    }

    /**
     * The commit a detached repository was checked out at ("head"), or null.
     */
    public Revision getHead() {
        String head = config.getString(SECTION, null, "head");
        return head == null ? null : new Revision(head);
    }

    /**
     * The SVN revision of the detached head ("revision"), -1 when there is none.
     */
    public long getRevision() {
        // Read from the plain [fetch] section, so there is one detached head per metadata file,
        // not one per remote.
        return config.getLong(SECTION, null, "revision", -1);
    }

    /**
     * Forgets the detached head and its revision.
     */
    public void reset() {
        config.unset(SECTION, null, "head");
        config.unset(SECTION, null, "revision");
    }

    /**
     * The branch a repository with an SVN root is detached on for the remote, or null.
     */
    public Ancestor getDetachedBranch(TransportType transport) {
        // The subsection is the remote's name, as for the per-remote revisions.
        return Ancestor.parse(config.getString(SECTION, transport.toString(), "detachedBranch"));
    }

    public String getUuid(String key) {
        return config.getString(SECTION, key, "uuid");
    }

    /**
     * A null UUID removes the recorded one.
     */
    public void setUuid(String key, String uuid) {
        if (uuid == null) {
            config.unset(SECTION, key, "uuid");
            return;
        }
        config.setString(SECTION, key, "uuid", uuid);
    }

    /**
     * The paths of a remote's branches that are not sent to SVN ("excludePath" values of its
     * section).
     */
    public String[] getFilterConfig(String key) {
        // Each excludePath line of the remote's subsection becomes one element, in file order.
        return config.getStringList(SECTION, key, "excludePath");
    }
}
