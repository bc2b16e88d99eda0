package app.mibelio.core;

import app.commit.SvnUrl;

/**
 * A URL given as it is, and optionally the URL it was taken from.
 */
public class FixedSvnUrlProvider implements SvnUrlProvider {

    private final SvnUrl url;
    private final SvnUrl source;

    public FixedSvnUrlProvider(SvnUrl url, SvnUrl source) {
        this.url = url;
        this.source = source;
    }

    @Override
    public SvnUrl getRoot() {
        return url;
    }

    /**
     * The source when there is one, else the URL itself.
     */
    @Override
    public SvnUrl getBase() {
        return source == null ? url : source;
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }

    SvnUrl getSource() {
        return source;
    }

    @Override
    public String toString() {
        return String.valueOf(url);
    }
}
