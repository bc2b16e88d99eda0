package org.tmatesoft.translator.mapping;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.commit.Ancestor;
import app.commit.RefName;
import app.mibelio.core.BranchInfo;
import app.mibelio.core.MibeLioRepository;
import app.mibelio.core.RemoteEntry;

/**
 * Finds the SVN remote and binding that a Git ref is fetched into, from the remotes' layouts.
 */
public class RefIndex {

    private final MibeLioRepository repository;

    public RefIndex(MibeLioRepository repository) {
        this.repository = repository;
    }

    /**
     * The remote and the binding, with its "*" filled in, of the ref; null when no layout names it.
     */
    public RemoteEntry findEntry(RefName ref) {
        for (BranchInfo remote : repository.getSvnConfig().getRemotes()) {
            for (Ancestor binding : remote.getFilter().getTargets()) {
                String pattern = Pattern.quote(binding.getRef().getName()).replace("*", "\\E([^/]+)\\Q");
                Matcher matcher = Pattern.compile(pattern).matcher(ref.getName());
                if (matcher.matches()) {
                    String path = binding.getPath();
                    for (int group = 1; group <= matcher.groupCount(); group++) {
                        path = path.replaceFirst("\\*", Matcher.quoteReplacement(matcher.group(group)));
                    }
                    return new RemoteEntry(remote, new Ancestor(path + ":" + ref.getName()));
                }
            }
        }
        return null;
    }
}
