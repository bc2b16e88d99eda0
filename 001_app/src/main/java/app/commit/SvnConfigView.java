/*
 * Read and write view of one svn configuration record: its path, commit, state, active and enabled
 * flags, and properties, plus copy. EMPTY_PROPERTIES, DEFAULT and ORDER are single shared
 * instances.
 */
package app.commit;

import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

import org.tmatesoft.svn.core.SVNPropertyValue;

public interface SvnConfigView
{
	Map EMPTY_PROPERTIES = Collections.emptyMap();
	SvnConfigView DEFAULT = new DefaultSvnConfigView();
	Comparator ORDER =
		new SvnConfigViewComparator();

	String getPath();

	Revision getCommit();

	boolean isActive();

	NodeType getState();

	boolean isEnabled();

	Map getProperties();

	void setPath(String path);

	void setProperty(String name, SVNPropertyValue value);

	void setCommit(Revision commit);

	void setState(NodeType state);

	void setActive(boolean active);

	SvnConfigView copy();
}
