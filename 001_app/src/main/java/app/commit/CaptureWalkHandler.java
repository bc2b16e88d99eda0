/*
 * Rewrite handler that stores the first revision it is given into the caller's array and then
 * aborts the walk by throwing StopWalkException.
 */
package app.commit;

import java.util.List;

import lombok.SneakyThrows;

import app.mibelio.core.config.rules.RuleFile;
import app.mibelio.core.config.rules.RuleFileType;
import app.mibelio.errors.StopWalkException;

class CaptureWalkHandler implements RewriteHandler {
	/**
	 * Shared with the caller, who reads element 0 afterwards; it needs at least one slot.
	 */
	final Revision[] captured;

	CaptureWalkHandler(Revision[] captured) {
		this.captured = captured;
	}

	@SneakyThrows
	public void rewrite(Revision revision, RuleFileType type, RuleFile before, RuleFile after, List list, List otherList) {
		captured[0] = revision;
		// Stops any further processing once the first revision is captured.
		throw new StopWalkException();
	}

}
