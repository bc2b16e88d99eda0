// Stand-in for the SVN client library: an editor that asks a canceller before each call.
package org.tmatesoft.svn.core.internal.wc;

import java.io.OutputStream;

import org.tmatesoft.svn.core.ISVNCanceller;
import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.io.ISVNEditor;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;
import org.tmatesoft.svn.util.ISVNDebugLog;

public final class SVNCancellableEditor implements ISVNEditor {

    private final ISVNEditor delegate;
    private final ISVNCanceller canceller;

    private SVNCancellableEditor(ISVNEditor delegate, ISVNCanceller canceller) {
        this.delegate = delegate;
        this.canceller = canceller;
    }

    /** The editor itself when there is no canceller. The log is not used. */
    public static ISVNEditor newInstance(ISVNEditor editor, ISVNCanceller canceller, ISVNDebugLog log) {
        return canceller == null ? editor : new SVNCancellableEditor(editor, canceller);
    }

    @Override
    public void targetRevision(long revision) {
        canceller.checkCancelled();
        delegate.targetRevision(revision);
    }

    @Override
    public void openRoot(long revision) {
        canceller.checkCancelled();
        delegate.openRoot(revision);
    }

    @Override
    public void deleteEntry(String path, long revision) {
        canceller.checkCancelled();
        delegate.deleteEntry(path, revision);
    }

    @Override
    public void absentDir(String path) {
        canceller.checkCancelled();
        delegate.absentDir(path);
    }

    @Override
    public void absentFile(String path) {
        canceller.checkCancelled();
        delegate.absentFile(path);
    }

    @Override
    public void addDir(String path, String copyFromPath, long copyFromRevision) {
        canceller.checkCancelled();
        delegate.addDir(path, copyFromPath, copyFromRevision);
    }

    @Override
    public void openDir(String path, long revision) {
        canceller.checkCancelled();
        delegate.openDir(path, revision);
    }

    @Override
    public void changeDirProperty(String name, SVNPropertyValue value) {
        canceller.checkCancelled();
        delegate.changeDirProperty(name, value);
    }

    @Override
    public void closeDir() {
        canceller.checkCancelled();
        delegate.closeDir();
    }

    @Override
    public void addFile(String path, String copyFromPath, long copyFromRevision) {
        canceller.checkCancelled();
        delegate.addFile(path, copyFromPath, copyFromRevision);
    }

    @Override
    public void openFile(String path, long revision) {
        canceller.checkCancelled();
        delegate.openFile(path, revision);
    }

    @Override
    public void changeFileProperty(String path, String propertyName, SVNPropertyValue propertyValue) {
        canceller.checkCancelled();
        delegate.changeFileProperty(path, propertyName, propertyValue);
    }

    @Override
    public void applyTextDelta(String path, String baseChecksum) {
        canceller.checkCancelled();
        delegate.applyTextDelta(path, baseChecksum);
    }

    @Override
    public OutputStream textDeltaChunk(String path, SVNDiffWindow diffWindow) {
        canceller.checkCancelled();
        return delegate.textDeltaChunk(path, diffWindow);
    }

    @Override
    public void textDeltaEnd(String path) {
        canceller.checkCancelled();
        delegate.textDeltaEnd(path);
    }

    @Override
    public void closeFile(String path, String textChecksum) {
        canceller.checkCancelled();
        delegate.closeFile(path, textChecksum);
    }

    @Override
    public SVNCommitInfo closeEdit() {
        canceller.checkCancelled();
        return delegate.closeEdit();
    }

    @Override
    public void abortEdit() {
        delegate.abortEdit();
    }
}
