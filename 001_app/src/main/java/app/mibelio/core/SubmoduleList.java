/*
 * Holds submodule entries read from or written to a file in Git config syntax, one section per
 * submodule keyed by its name. parse turns each section into a SubmoduleEntry and fills in
 * defaults for missing keys, while add appends entries built elsewhere; iteration yields them in
 * the order they were added. write rebuilds a config from the entries and replaces the whole file,
 * using the repository's line ends.
 */
package app.mibelio.core;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jgit.errors.ConfigInvalidException;
import org.eclipse.jgit.lib.Config;

import app.commit.Ancestor;
import app.commit.TransportType;
import app.mibelio.core.format.CommitFormat;
import app.mibelio.errors.AppException;

/**
 * The entries of a submodules file, in the Git config format: one [submodule "name"] section each
 * with path, url, revision, remote, the layout's fetch lines, the followed branch and ignore.
 */
public class SubmoduleList implements Iterable<SubmoduleEntry> {

    private static final String SECTION = "submodule";

    /**
     * Kept in insertion order; parse and add both append, and names are not checked for
     * duplicates.
     */
    private final List<SubmoduleEntry> entries = new ArrayList<SubmoduleEntry>();

    /**
     * Adds the entries of the file's text; paths that do not map to a local name are refused.
     */
    public void parse(byte[] contents, CommitFormat format) {
        Config config = new Config();
        try {
            config.fromText(new String(contents, StandardCharsets.UTF_8));
        } catch (ConfigInvalidException e) {
            throw AppException.wrap(e);
        }
        for (String name : config.getSubsections(SECTION)) {
            String path = config.getString(SECTION, name, "path");
            // A missing path, or one the commit format cannot map to a local path, aborts the
            // parse, but entries from earlier sections stay added.
            if (path == null || format.toLocalPath(path) == null) {
                throw new AppException("Submodule \"" + name + "\" has no path");
            }
            List<Ancestor> layout = new ArrayList<Ancestor>();
            for (String spec : config.getStringList(SECTION, name, "fetch")) {
                layout.add(new Ancestor(spec));
            }
            // With no fetch lines the layout is RefFilter.DEFAULT, whose single binding makes the
            // whole URL the trunk.
            RefFilter refFilter = layout.isEmpty() ? RefFilter.DEFAULT : new RefFilter(layout);
            String branch = config.getString(SECTION, name, "branch");
            String remote = config.getString(SECTION, name, "remote");
            // Defaults are revision -1, remote SVN, the layout's first binding as followed branch,
            // and not ignored; the client factory gets no URL, so it only resolves kept URLs.
            entries.add(new SubmoduleEntry(name, path, config.getString(SECTION, name, "url"),
                    config.getLong(SECTION, name, "revision", -1),
                    remote == null ? TransportType.SVN : new TransportType(remote), refFilter,
                    branch == null ? refFilter.getDefault() : new Ancestor(branch), new SvnClientFactory(null),
                    config.getBoolean(SECTION, name, "ignore", false)));
        }
    }

    public void add(SubmoduleEntry entry) {
        entries.add(entry);
    }

    @Override
    public Iterator<SubmoduleEntry> iterator() {
        return entries.iterator();
    }

    /**
     * Writes the entries with the repository's line ends.
     */
    public void write(File file, MibeLioRepository repo) {
        Config config = new Config();
        for (SubmoduleEntry entry : entries) {
            config.setString(SECTION, entry.getName(), "path", entry.getPath());
            config.setString(SECTION, entry.getName(), "url", entry.getUrl());
            config.setLong(SECTION, entry.getName(), "revision", entry.getRevision());
            config.setString(SECTION, entry.getName(), "remote", entry.getBranch().toString());
            List<String> layout = new ArrayList<String>();
            for (Ancestor binding : entry.getRefFilter().getTargets()) {
                layout.add(binding.toString());
            }
            config.setStringList(SECTION, entry.getName(), "fetch", layout);
            // The branch is written as the binding's text, which parse reads back through new
            // Ancestor.
            config.setString(SECTION, entry.getName(), "branch", entry.getSubdirectory().toString());
            // ignore is written only when set, which matches the false default in parse.
            if (entry.isIgnored()) {
                config.setBoolean(SECTION, entry.getName(), "ignore", true);
            }
        }
        // Config text uses "\n" line ends, which are swapped for the repository's newline before
        // the file is written.
        FileUtils.write(file, config.toText().replace("\n", repo.getNewline()).getBytes(StandardCharsets.UTF_8));
    }
}
