package app.commit;

import app.mibelio.core.SubmoduleEntry;

/**
 * Ignores every reinit call, for callers needing no reaction.
 */
class NoOpEventHandler implements UpdateEventHandler
{
	public void reinit(SubmoduleStatusRecord record, SubmoduleEntry entry, SvnUrl url)
	{
	}
}
