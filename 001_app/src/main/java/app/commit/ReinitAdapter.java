/*
 * Adapts the ReinitHandler callback to a SubmoduleReinitializer. Each reinit call is forwarded
 * together with the monitor and Git location captured at construction.
 */
package app.commit;

import app.mibelio.core.AppLogger;
import app.mibelio.core.GitLocation;
import app.mibelio.core.SubmoduleEntry;

class ReinitAdapter
        implements ReinitHandler
{

  public void reinit(ChangeNode node, SubmoduleEntry se, SvnUrl url)
  {
    // A null node fails here, before the call reaches the delegate.
    AppLogger.requireNonNull(node);
    this.delegate.reinitialize(node, se, this.monitor, this.location, url);
  }

  ReinitAdapter(SubmoduleReinitializer walker,
                Monitor monitor,
                GitLocation location)
  {
    this.delegate = walker;
    this.monitor = monitor;
    this.location = location;
  }

  final SubmoduleReinitializer delegate;
  final Monitor monitor;
  final GitLocation location;
}
