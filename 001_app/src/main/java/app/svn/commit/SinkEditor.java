package app.svn.commit;

import app.commit.Ancestor;
import app.commit.Revision;

import java.util.List;

import org.tmatesoft.svn.core.SVNPropertyValue;

/**
 * Works out the parents of the commit that a commit editor makes for a node.
 */
public interface SinkEditor {

    void setChangeInfo(ChangeInfo info);

    void addEntry(Ancestor branch, String copyFromPath, long copyFromRevision);

    void openEntry(Ancestor branch, long revision);

    void changeDirProperty(String name, SVNPropertyValue value);

    void finishEdit();

    /**
     * The branch's head before this revision, or null for a new branch.
     */
    Revision getBase();

    /**
     * The commit a new branch was copied from, or null.
     */
    Revision getAncestor();

    /**
     * Merged commits to add as parents.
     */
    List getParents();
}
