package app.mibelio.core;

import java.util.TreeMap;

import org.eclipse.jgit.revwalk.RevCommit;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.internal.util.SVNPathUtil;

import app.commit.Ancestor;
import app.commit.Revision;
import app.mibelio.errors.AppException;

/**
 * The hook of a merge commit: svn:mergeinfo on the branch, naming for each merged parent with an
 * SVN origin its branch path and the revisions up to the parent's. In strict mode a merged parent
 * without an SVN origin is an error; otherwise it is left out.
 */
public class CommitHookBuilder {

    private final MibeLioRepository repo;
    private final BranchRef branch;
    private final Ancestor target;
    private final Revision commit;
    private boolean strict;

    public CommitHookBuilder(MibeLioRepository repo, BranchRef branch, Ancestor target, Revision commit) {
        this.repo = repo;
        this.branch = branch;
        this.target = target;
        this.commit = commit;
    }

    public void setStrict(boolean strict) {
        this.strict = strict;
    }

    public CommitHook build() {
        RevCommit merge = repo.getCommit(commit);
        final TreeMap<String, Long> sources = new TreeMap<String, Long>();
        String root = branch.getRootUrl().toDecodedString();
        for (int i = 1; i < merge.getParentCount(); i++) {
            BlobRecord record = repo.getObjectCreator().find(Revision.wrap(merge.getParent(i)));
            if (record == null) {
                if (strict) {
                    throw new AppException("Cannot send merge commit " + merge.getName() + ": its parent "
                            + merge.getParent(i).getName() + " has no SVN revision");
                }
                continue;
            }
            String path = "/" + SVNPathUtil.getRelativePath(root, record.getUrl().toDecodedString());
            Long known = sources.get(path);
            sources.put(path, known == null ? record.getRevision() : Math.max(known, record.getRevision()));
        }
        final StringBuilder mergeInfo = new StringBuilder();
        for (java.util.Map.Entry<String, Long> source : sources.entrySet()) {
            mergeInfo.append(source.getKey()).append(":1-").append(source.getValue()).append('\n');
        }
        return editor -> {
            if (mergeInfo.length() > 0) {
                editor.changeDirProperty("svn:mergeinfo", SVNPropertyValue.create(mergeInfo.toString().trim()));
            }
        };
    }
}
