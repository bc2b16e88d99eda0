package mirror.core.engine.base.repo.naming;

import org.eclipse.jgit.lib.PersonIdent;

/**
 * Names the SVN user a Git author commits as.
 */
public interface NameResolver {

    /**
     * The author's Git name.
     */
    NameResolver DEFAULT = new NameResolver() {
        @Override
        public String resolve(PersonIdent author) {
            return author.getName();
        }
    };

    String resolve(PersonIdent author);
}
