package app.mibelio.core;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.eclipse.jgit.lib.StoredConfig;

import app.commit.Ancestor;
import app.commit.TransportType;
import app.mibelio.errors.AppException;

/**
 * The SVN remotes kept in the repository config, one [svn-remote "name"] section each: the URL,
 * one "fetch" line per binding of the layout, and the path and create flag. [svn] compatibility
 * holds the mode that the first remote fixed.
 */
public class SvnRemoteConfig {

    private static final String URL = "url";
    private static final String SOURCE = "source";
    private static final String FETCH = "fetch";

    private final List<BranchInfo> remotes = new ArrayList<BranchInfo>();
    private boolean compatibility;

    public void init(MibeLioRepository repo, RepoConfig repoConfig, FetchState meta) {
        StoredConfig config = repoConfig.getConfig();
        remotes.clear();
        compatibility = config.getBoolean("svn", null, "compatibility", false);
        for (String name : config.getSubsections(SvnRemoteKey.SECTION)) {
            List<Ancestor> bindings = new ArrayList<Ancestor>();
            for (String spec : config.getStringList(SvnRemoteKey.SECTION, name, FETCH)) {
                bindings.add(new Ancestor(spec));
            }
            remotes.add(new BranchInfo(new TransportType(name),
                    repo.findSvnUrlProvider(new SvnRemoteKey(name), URL, SOURCE),
                    new RefFilter(bindings),
                    config.getString(SvnRemoteKey.SECTION, name, "path"),
                    config.getBoolean(SvnRemoteKey.SECTION, name, "allowCreate", false)));
        }
    }

    /**
     * Writes every remote and the mode into the config and saves it; the first remote's URL becomes
     * the metadata's URL.
     */
    public void update(MibeLioRepository repo, RepoConfig repoConfig, FetchState meta) {
        StoredConfig config = repoConfig.getConfig();
        config.setBoolean("svn", null, "compatibility", compatibility);
        for (BranchInfo remote : remotes) {
            String name = remote.getName();
            repo.saveSvnUrlProvider(new SvnRemoteKey(name), URL, SOURCE, remote.getUrlProvider());
            List<String> specs = new ArrayList<String>();
            for (Ancestor binding : remote.getRefFilter().getAncestors()) {
                specs.add(binding.toString());
            }
            config.setStringList(SvnRemoteKey.SECTION, name, FETCH, specs);
            if (remote.getPath() != null) {
                config.setString(SvnRemoteKey.SECTION, name, "path", remote.getPath());
            }
            if (remote.isAllowCreate()) {
                config.setBoolean(SvnRemoteKey.SECTION, name, "allowCreate", true);
            }
        }
        try {
            config.save();
        } catch (IOException e) {
            throw AppException.wrap(e);
        }
        if (!remotes.isEmpty()) {
            meta.setUrlString(remotes.get(0).getSvnUrl().toString());
        }
    }

    public boolean isCompatibility() {
        return compatibility;
    }

    public void setCompatibility(boolean compatibility) {
        this.compatibility = compatibility;
    }

    public Collection<BranchInfo> getRemotes() {
        return Collections.unmodifiableList(remotes);
    }

    public void addRemote(BranchInfo remote) {
        remotes.add(remote);
    }

    /**
     * Puts the remote in place of the one of the same name.
     */
    public void updateBranch(BranchInfo remote) {
        remotes.replaceAll(old -> old.getName().equals(remote.getName()) ? remote : old);
    }

    /**
     * The remote of that name, or null.
     */
    public BranchInfo findRemote(String name) {
        for (BranchInfo remote : remotes) {
            if (remote.getName().equals(name)) {
                return remote;
            }
        }
        return null;
    }

    /**
     * Records the URL of the remote in the metadata, as the url of [section "remote"].
     */
    public void put(FetchState meta, String section, TransportType remote) {
        meta.setString(section, remote.toString(), URL, getBranch(remote).getSvnUrl().toString());
    }

    /**
     * The remote of that transport, or null.
     */
    public BranchInfo getBranch(TransportType transport) {
        return findRemote(transport.toString());
    }
}
