/*
 * Reads and writes a remote's location in its svn-remote section of the repository config.
 * findProvider opens a RepoLocation from the value under prop, resolved against the Git directory,
 * and the value under option. save writes a RepoLocation back, so supports must accept the
 * provider before save casts it.
 */
package app.mibelio.core;

import org.eclipse.jgit.lib.StoredConfig;

import app.commit.SvnUrl;

/**
 * Keeps a local repository path under prop, relative to the Git directory or absolute, and an
 * extra path segment under option.
 */
public class LegacyUrlProvider implements UrlProviderFormat {

    @Override
    public SvnUrlProvider findProvider(MibeLioRepository repo, SvnRemoteKey key, String prop, String option) {
        StoredConfig config = repo.getRepoConfig().getConfig();
        String path = config.getString(SvnRemoteKey.SECTION, key.getName(), prop);
        // A missing value, or one valid as an SVN URL, is not a local path, so this format finds
        // no provider.
        if (path == null || SvnUrl.isValid(path)) {
            return null;
        }
        return RepoLocation.open(repo.getLocation().getDirectory(), path,
                config.getString(SvnRemoteKey.SECTION, key.getName(), option));
    }

    @Override
    public void save(MibeLioRepository repo, SvnRemoteKey key, String prop, String option, SvnUrlProvider provider) {
        StoredConfig config = repo.getRepoConfig().getConfig();
        RepoLocation location = (RepoLocation) provider;
        config.setString(SvnRemoteKey.SECTION, key.getName(), prop, location.getRelativePath());
        // A null revision unsets the option so that a stale value is not read back.
        if (location.getRevision() == null) {
            config.unset(SvnRemoteKey.SECTION, key.getName(), option);
        } else {
            config.setString(SvnRemoteKey.SECTION, key.getName(), option, location.getRevision());
        }
    }

    @Override
    public boolean supports(SvnUrlProvider provider) {
        return provider instanceof RepoLocation;
    }
}
