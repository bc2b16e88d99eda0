package app.commit;

import app.mibelio.core.MibeLioRepository;
import app.mibelio.errors.SvnRemoteException;

import java.util.List;

/**
 * Receives lists of SVN entries that an operation hands on.
 */
public interface SvnEventHandler {

    void applyList(MibeLioRepository repository, List entries) throws SvnRemoteException;
}
