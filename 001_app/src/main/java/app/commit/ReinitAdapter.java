package app.commit;

import app.mibelio.core.AppLogger;
import app.mibelio.core.GitLocation;
import app.mibelio.core.SubmoduleEntry;

class ReinitAdapter
        implements ReinitHandler
{

  /**
   * node must be non-null. The stored monitor and location are passed through to the walker on
   * every call.
   */
  public void reinit(ChangeNode node, SubmoduleEntry se, SvnUrl url)
  {
    AppLogger.requireNonNull(node);
    this.delegate.reinitialize(node, se, this.context, this.listener, url);
  }

  ReinitAdapter(SubmoduleReinitializer walker,
                Monitor monitor,
                GitLocation location)
  {
    this.delegate = walker;
    this.context = monitor;
    this.listener = location;
  }

  final SubmoduleReinitializer delegate;
  final Monitor context;
  final GitLocation listener;
}
