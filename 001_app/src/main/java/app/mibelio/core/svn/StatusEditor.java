package app.mibelio.core.svn;

import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.io.ISVNEditor;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;

import app.mibelio.core.AppLogger;
import app.mibelio.core.MibeLioRepository;

/**
 * Receives an SVN status report and logs one line per changed path when the edit closes: "A" for
 * an added path, "D" for a deleted one, "M" for a path whose text or properties changed.
 */
public class StatusEditor implements ISVNEditor {

    private final MibeLioRepository repo;
    private final Map<String, Character> changes = new LinkedHashMap<String, Character>();

    public StatusEditor(MibeLioRepository repo) {
        this.repo = repo;
    }

    private void change(String path, char kind) {
        Character known = changes.get(path);
        if (known == null || kind != 'M') {
            changes.put(path, kind);
        }
    }

    public void targetRevision(long revision) {
    }

    public void openRoot(long revision) {
    }

    public void deleteEntry(String path, long revision) {
        change(path, 'D');
    }

    public void absentDir(String path) {
    }

    public void absentFile(String path) {
    }

    public void addDir(String path, String copyFromPath, long copyFromRevision) {
        change(path, 'A');
    }

    public void openDir(String path, long revision) {
    }

    public void changeDirProperty(String name, SVNPropertyValue value) {
    }

    public void closeDir() {
    }

    public void addFile(String path, String copyFromPath, long copyFromRevision) {
        change(path, 'A');
    }

    public void openFile(String path, long revision) {
    }

    public void changeFileProperty(String path, String propertyName, SVNPropertyValue propertyValue) {
        change(path, 'M');
    }

    public void applyTextDelta(String path, String baseChecksum) {
        change(path, 'M');
    }

    public OutputStream textDeltaChunk(String path, SVNDiffWindow diffWindow) {
        return OutputStream.nullOutputStream();
    }

    public void textDeltaEnd(String path) {
    }

    public void closeFile(String path, String textChecksum) {
    }

    public SVNCommitInfo closeEdit() {
        for (Map.Entry<String, Character> change : changes.entrySet()) {
            AppLogger.get().info(change.getValue() + " " + change.getKey());
        }
        AppLogger.get().info("Status of " + repo.getLocation().getRoot() + ": " + changes.size() + " changed paths");
        return null;
    }

    public void abortEdit() {
        changes.clear();
    }
}
