package org.tmatesoft.translator.daemon;

import java.util.List;

/**
 * What the sync service is asked to do once: fetch from SVN, send Git commits to SVN, or both;
 * the refs to send, or null for all.
 */
public class DaemonRequest {

    private final boolean fetch;
    private final boolean push;
    private final List paths;

    public DaemonRequest(boolean fetch, boolean push, List paths) {
        this.fetch = fetch;
        this.push = push;
        this.paths = paths;
    }

    public boolean isFetch() {
        return fetch;
    }

    public boolean isPush() {
        return push;
    }

    public List getPaths() {
        return paths;
    }
}
