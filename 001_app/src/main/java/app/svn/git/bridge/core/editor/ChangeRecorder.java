/*
 * Forwards the SVN property changes of an edit to an EditorHandler. File properties go through
 * setFileProperty and directory properties through setDirProperty, while every other editor
 * callback keeps the behaviour inherited from AbstractEditor.
 */
package app.svn.git.bridge.core.editor;

import app.mibelio.core.BranchRef;
import app.mibelio.core.MibeLioRepository;
import app.svn.commit.AbstractEditor;
import app.svn.commit.EditorHandler;

import org.tmatesoft.svn.core.SVNPropertyValue;

/**
 * Records the property changes of an SVN edit in the tree builder.
 */
public class ChangeRecorder extends AbstractEditor {

    private final EditorHandler handler;

    public ChangeRecorder(EditorHandler handler, MibeLioRepository repo, BranchRef branch, boolean fetchProperties,
            boolean fetchContents, boolean fetchDeletions, boolean fetchFullHistory) {
        this.handler = handler;
    }

    @Override
    public void changeFileProperty(String path, String name, SVNPropertyValue value) {
        // Only the property name and value reach the handler; the path argument is not passed on.
        handler.setFileProperty(name, value);
    }

    @Override
    public void changeDirProperty(String name, SVNPropertyValue value) {
        handler.setDirProperty(name, value);
    }
}
