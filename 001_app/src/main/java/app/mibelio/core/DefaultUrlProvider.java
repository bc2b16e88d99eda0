/*
 * Reads and writes a remote's fixed URL and optional source URL as two keys of the remote's
 * subsection in the repository config; only fixed URL providers are handled.
 */
package app.mibelio.core;

import org.eclipse.jgit.lib.StoredConfig;

import app.commit.SvnUrl;

/**
 * Keeps the URL itself under prop, and the URL it came from, if any, under option.
 */
public class DefaultUrlProvider implements UrlProviderFormat {

    @Override
    public SvnUrlProvider findProvider(MibeLioRepository repo, SvnRemoteKey key, String prop, String option) {
        StoredConfig config = repo.getRepoConfig().getConfig();
        String url = config.getString(SvnRemoteKey.SECTION, key.getName(), prop);
        // A missing or invalid URL gives null rather than an error.
        if (url == null || !SvnUrl.isValid(url)) {
            return null;
        }
        String source = config.getString(SvnRemoteKey.SECTION, key.getName(), option);
        return new FixedSvnUrlProvider(SvnUrl.fromEncoded(url), source == null ? null : SvnUrl.fromEncoded(source));
    }

    @Override
    public void save(MibeLioRepository repo, SvnRemoteKey key, String prop, String option, SvnUrlProvider provider) {
        StoredConfig config = repo.getRepoConfig().getConfig();
        // The cast needs a provider for which supports() is true; any other kind throws
        // ClassCastException.
        FixedSvnUrlProvider fixed = (FixedSvnUrlProvider) provider;
        config.setString(SvnRemoteKey.SECTION, key.getName(), prop, fixed.getRoot().toString());
        // Unsetting the key when there is no source keeps an earlier source from outliving its
        // URL. Nothing is written to disk here.
        if (fixed.getSource() == null) {
            config.unset(SvnRemoteKey.SECTION, key.getName(), option);
        } else {
            config.setString(SvnRemoteKey.SECTION, key.getName(), option, fixed.getSource().toString());
        }
    }

    @Override
    public boolean supports(SvnUrlProvider provider) {
        return provider instanceof FixedSvnUrlProvider;
    }
}
