/*
 * Wraps an iterator over a list of ChangeInfo entries with a push-back stack. next returns
 * put-back entries before the list continues, the last one put back coming out first, and hasNext
 * stays true while any are pending.
 */
package app.svn.git.bridge.core.log;

import app.svn.commit.ChangeInfo;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

/**
 * Iterates log entries in revision order; an entry put back comes out again next.
 */
public class LogIterator implements Iterator {

    private final Iterator entries;
    private final Deque<ChangeInfo> putBack = new ArrayDeque<ChangeInfo>();

    LogIterator(List<ChangeInfo> entries) {
        this.entries = entries.iterator();
    }

    public boolean hasNext() {
        return !putBack.isEmpty() || entries.hasNext();
    }

    public Object next() {
        return putBack.isEmpty() ? entries.next() : putBack.pop();
    }

    public void putBack(ChangeInfo entry) {
        putBack.push(entry);
    }
}
