package app.svn.commit;

import app.commit.RefName;
import app.commit.Revision;
import app.mibelio.core.MibeLioRepository;

/**
 * Emits the refs of a fetch in place of the commit editor.
 */
public interface ContentCallback {

    /**
     * The ref is removed.
     */
    void deleteRef(MibeLioRepository repo, RefName name);

    /**
     * The ref points at commit.
     */
    void emitHeadCommit(MibeLioRepository repo, RefName name, Revision commit, boolean createRef);
}
