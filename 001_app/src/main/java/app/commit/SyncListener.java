/*
 * Callback interface for a sync run. Besides file-system access and SVN event handling, it
 * receives notices for opening and closing a repository, ref and content updates, messages,
 * relocation and sync availability. onRefUpdate may throw SyncException and onUpdate IOException.
 */
package app.commit;

import app.mibelio.core.MibeLioRepository;
import app.mibelio.core.NodeContent;
import app.mibelio.errors.SyncException;

public interface SyncListener extends FileSystemAccess, SvnEventHandler {
    void onOpen(MibeLioRepository repository);

    void onRefUpdate(MibeLioRepository repository, NodeContent ref, Revision before, Revision after) throws SyncException;

    void onUpdate(MibeLioRepository repository, NodeContent ref, boolean certain) throws java.io.IOException;

    void onClose(MibeLioRepository repository);

    void onMessage(MibeLioRepository repository, String message);

    void onRelocate(MibeLioRepository from, MibeLioRepository to);

    void onSync(MibeLioRepository repository, boolean available, boolean certain);
}
