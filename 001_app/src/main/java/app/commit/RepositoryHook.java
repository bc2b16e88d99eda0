package app.commit;

import java.io.File;
import java.util.Collection;
import java.util.List;

import app.mibelio.core.NodeContent;

/**
 * Work done outside this process on a repository's Git directory, when the repository's files on
 * disk are current.
 */
public interface RepositoryHook extends FileSystemAccess {

	void applyList(File directory, List entries);

	void updateRef(File directory, NodeContent ref, Revision before, Revision after);

	void sync(File directory, boolean available, boolean certain);

	void handleMessage(File directory, String message);

	void open(File directory);

	void close(File directory);

	/**
	 * HEAD already points at the content's commit.
	 */
	void updateHeadInPlace(File directory, NodeContent content, boolean force);

	void updateHead(File directory, NodeContent content, boolean force);

	void relocate(File directory, File source, Collection refNames);
}
