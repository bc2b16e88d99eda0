/*
 * Holds the parameters of one copy request made for an update-to-revision operation and can log
 * them for diagnosis.
 */
package app.commit;

import java.util.List;

import app.mibelio.core.AppLogger;
import app.svn.commit.ChangeInfo;
import app.mibelio.core.PathIndex;

class CopyRequest {
	final UpdateToRevisionOperation owner;
	boolean sendCopyFrom;
	final long sentAt;
	final PathIndex ref;
	private final List copies;
	final long size;
	public RevisionRange state;

	CopyRequest(UpdateToRevisionOperation owner, boolean sendCopyFrom, long sentAt, PathIndex ref, List copies, long size, RevisionRange state) {
		this.owner = owner;
		this.sendCopyFrom = sendCopyFrom;
		this.sentAt = sentAt;
		this.ref = ref;
		this.copies = copies;
		this.size = size;
		this.state = state;
	}

	/**
	 * Logs sendCopyFrom and then each copy between ====== marker lines, as 'r' plus its revision
	 * followed by its content. The content gets no newline of its own before the closing marker,
	 * and every element of copies must be a ChangeInfo or the cast fails.
	 */
	public void dump() {
		StringBuilder builder = new StringBuilder();
		builder.append("sendCopyFrom=");
		builder.append(sendCopyFrom);
		builder.append('\n');

		for (Object obj : copies) {
			ChangeInfo entry = (ChangeInfo) obj;
			builder.append("======");
			builder.append('\n');
			builder.append('r');
			builder.append(entry.getRevision());
			builder.append('\n');
			builder.append(entry.getContent());
			builder.append("======");
			builder.append('\n');
		}

		AppLogger.get().info(builder.toString());
	}
}
