/*
 * Callback that reinitializes a submodule from its change record, entry and URL; DEFAULT is a
 * shared instance.
 */
package app.commit;

import app.mibelio.core.SubmoduleEntry;

public interface ReinitHandler {
    final public static ReinitHandler DEFAULT = new NoOpEventHandler();

    void reinit(ChangeNode record, SubmoduleEntry entry, SvnUrl url);
}
