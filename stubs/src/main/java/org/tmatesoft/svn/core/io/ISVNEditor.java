// Stand-in for the SVN client library: receives a tree change, directory by directory.
package org.tmatesoft.svn.core.io;

import java.io.OutputStream;

import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;

/**
 * Paths are relative to the edit's root. File text goes applyTextDelta, textDeltaChunk (see
 * {@link SVNDiffWindow} for what a window carries), textDeltaEnd, then closeFile. A null property
 * value removes the property.
 */
public interface ISVNEditor {

    void targetRevision(long revision) throws SVNException;

    void openRoot(long revision) throws SVNException;

    void deleteEntry(String path, long revision) throws SVNException;

    void absentDir(String path) throws SVNException;

    void absentFile(String path) throws SVNException;

    void addDir(String path, String copyFromPath, long copyFromRevision) throws SVNException;

    void openDir(String path, long revision) throws SVNException;

    void changeDirProperty(String name, SVNPropertyValue value) throws SVNException;

    void closeDir() throws SVNException;

    void addFile(String path, String copyFromPath, long copyFromRevision) throws SVNException;

    void openFile(String path, long revision) throws SVNException;

    void changeFileProperty(String path, String propertyName, SVNPropertyValue propertyValue) throws SVNException;

    void applyTextDelta(String path, String baseChecksum) throws SVNException;

    OutputStream textDeltaChunk(String path, SVNDiffWindow diffWindow) throws SVNException;

    void textDeltaEnd(String path) throws SVNException;

    void closeFile(String path, String textChecksum) throws SVNException;

    SVNCommitInfo closeEdit() throws SVNException;

    void abortEdit() throws SVNException;
}
