/*
 * Runs the full SVN command, then rewrites the configuration and cleans up. Failures in those two
 * follow-up steps are only logged, never thrown.
 */
package org.tmatesoft.translator.svn;

import org.tmatesoft.translator.logging.Log;
import org.tmatesoft.translator.util.TranslatorException;

public class SvnRebuildCommand extends SvnCommand
{
  public SvnRebuildCommand(SvnContext context)
  {
    super(context);
  }

  @Override
  public void execute() throws TranslatorException
  {
    super.execute();
    try
    {
        this.updateConfig(this.getContext().getConfig());
        this.getContext().cleanup();
    }
    catch(TranslatorException e)
    {
        Log.get().error(e);
    }
  }
}
