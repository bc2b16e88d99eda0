package app.mibelio.core;

/**
 * One way of keeping a remote's URL in the repository config.
 */
public interface UrlProviderFormat {

    /**
     * The provider kept under the remote's prop and option keys in this format, or null.
     */
    SvnUrlProvider findProvider(MibeLioRepository repo, SvnRemoteKey key, String prop, String option);

    void save(MibeLioRepository repo, SvnRemoteKey key, String prop, String option, SvnUrlProvider provider);

    boolean supports(SvnUrlProvider provider);
}
