// Stand-in for the SVN client library: the unit of file text passed to an editor.
package org.tmatesoft.svn.core.io.diff;

/**
 * A full-text window. Contract, for both directions (update into the caller's editor, and the
 * caller's edit into a commit editor):
 * <ul>
 * <li>a window carries only new data, never instructions against the base text, and the base
 * checksum given to applyTextDelta is ignored;</li>
 * <li>the sender calls textDeltaChunk once per file and writes the complete new file text into the
 * OutputStream it returns (when that is not null), then calls textDeltaEnd; it does not close the
 * stream, the receiver finishes it in textDeltaEnd;</li>
 * <li>{@link #getNewDataLength()} is the length of that text in bytes.</li>
 * </ul>
 */
public class SVNDiffWindow {

    private final long newDataLength;

    public SVNDiffWindow(long newDataLength) {
        this.newDataLength = newDataLength;
    }

    public long getNewDataLength() {
        return newDataLength;
    }
}
