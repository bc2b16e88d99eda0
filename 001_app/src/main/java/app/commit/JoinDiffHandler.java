package app.commit;

import java.util.Objects;

import app.mibelio.errors.ErrorCode;
import app.mibelio.errors.JoinCheckException;

/**
 * Stops a join check at the first path where the two trees, as SVN sees them, differ: in kind,
 * in properties, or in the content of a file.
 */
class JoinDiffHandler implements TreeDiffListener {

    private final DetachedJoin join;

    JoinDiffHandler(DetachedJoin join) {
        this.join = join;
    }

    public void enterEntry(ChangeContext context) {
        SvnConfigView first = context.getEntry(0);
        SvnConfigView second = context.getEntry(1);
        if (first.getState() != second.getState() || !first.getProperties().equals(second.getProperties())
                || first.getState() != NodeType.TREE && !Objects.equals(first.getCommit(), second.getCommit())) {
            throw new JoinCheckException(ErrorCode.DETACHED_JOIN_CONSISTENCY_CHECK, context.getPath() + " differs: "
                    + first.getState() + " " + first.getCommit() + " and " + second.getState() + " " + second.getCommit());
        }
    }

    public void leaveEntry(ChangeContext context) {
    }
}
