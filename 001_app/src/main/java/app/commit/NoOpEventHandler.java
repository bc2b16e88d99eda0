/*
 * A reinit handler whose reinit call ignores its arguments.
 */
package app.commit;

import app.mibelio.core.SubmoduleEntry;

class NoOpEventHandler implements ReinitHandler
{
	public void reinit(ChangeNode record, SubmoduleEntry entry, SvnUrl url)
	{
	}
}
