package app.svn.commit;

import app.commit.Ancestor;
import app.commit.Revision;
import app.mibelio.core.BranchRef;
import app.mibelio.core.EditNode;
import app.mibelio.core.MibeLioRepository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.tmatesoft.svn.core.SVNPropertyValue;

/**
 * Base of the parent finders: the base is the branch's current head, the ancestor the commit of
 * the copy source that the log names for the branch path.
 */
public abstract class SvnEditorBase implements SinkEditor {

    protected final EditorHandler state;
    protected final MibeLioRepository context;
    protected final BranchRef branch;
    protected ChangeInfo changeInfo;
    protected EditNode currentNode;
    protected Long sourceRevision;
    protected Collection<Revision> mergedCommits = new ArrayList<Revision>();
    private Ancestor current;

    protected SvnEditorBase(EditorHandler state, MibeLioRepository context, BranchRef branch) {
        this.state = state;
        this.context = context;
        this.branch = branch;
    }

    public void setChangeInfo(ChangeInfo info) {
        this.changeInfo = info;
    }

    public void addEntry(Ancestor node, String copyFromPath, long copyFromRevision) {
        resetState();
        currentNode = findNode(changeInfo, node);
    }

    public void openEntry(Ancestor node, long revision) {
        resetState();
        sourceRevision = revisionFor(node);
        currentNode = findNode(changeInfo, node);
    }

    public void changeDirProperty(String name, SVNPropertyValue value) {
    }

    public void finishEdit() {
    }

    /**
     * Null for a node that was added, or copied or replaced in this revision.
     */
    public Revision getBase() {
        return sourceRevision == null ? null : findBaseRevision();
    }

    public Revision getAncestor() {
        EditNode node = findNode(changeInfo, current);
        if (node == null || node.getCopyPath() == null) {
            return null;
        }
        Ancestor source = branch.getInfo().getFilter().find(node.getCopyPath());
        return source == null ? null : branch.getLookup(source.getRef()).findAt(node.getCopyRevision());
    }

    public List getParents() {
        return new ArrayList<Revision>(mergedCommits);
    }

    protected void resetState() {
        mergedCommits.clear();
        currentNode = null;
        sourceRevision = null;
    }

    /**
     * The log's node for the branch path; the branch becomes the one whose parents are found.
     */
    protected EditNode findNode(ChangeInfo info, Ancestor node) {
        current = node;
        return info == null || node == null ? null : info.getNodeIndex().find(node.getPath());
    }

    /**
     * The revision the branch was fetched up to, or null when it has none.
     */
    protected Long revisionFor(Ancestor node) {
        long revision = branch.getLookup(node.getRef()).findRevision(changeInfo.getRevision() - 1, 0);
        return revision < 0 && context.getObjectId(node.getRef()) == null ? null : Long.valueOf(revision);
    }

    /**
     * The branch's current head, or null.
     */
    protected Revision findBaseRevision() {
        return current == null ? null : context.getObjectId(current.getRef());
    }
}
