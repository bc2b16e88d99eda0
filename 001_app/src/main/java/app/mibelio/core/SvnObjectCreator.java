/*
 * Keeps a map from Git commits to the SVN revision, date and URL they came from, in an append-only
 * text file under the metadata directory. find loads the whole file into memory on first use,
 * record appends a line and adds it to the loaded map, and insertCommit writes a commit and
 * records it in one step. When a commit appears more than once, the earliest line wins, both on
 * load and after record.
 */
package app.mibelio.core;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jgit.lib.CommitBuilder;

import app.commit.HistoryIndex;
import app.commit.Revision;
import app.commit.SvnUrl;
import app.mibelio.errors.AppException;

/**
 * The history index kept in the SVN metadata directory: one line per commit,
 * "commit revision date-in-milliseconds url".
 */
public class SvnObjectCreator implements HistoryIndex {

    static final String FILE_NAME = "commits";

    private final MibeLioRepository repo;
    /**
     * Null until first read; after that it is the cache that find and record share.
     */
    private Map<String, BlobRecord> records;

    public SvnObjectCreator(MibeLioRepository repo) {
        this.repo = repo;
    }

    @Override
    public BlobRecord find(Revision commit) {
        return records().get(commit.toString());
    }

    /**
     * The index read once: the first line of a commit counts.
     */
    private Map<String, BlobRecord> records() {
        if (records == null) {
            records = new HashMap<String, BlobRecord>();
            File file = new File(repo.getLocation().getMetaDir(), FILE_NAME);
            if (file.isFile()) {
                try {
                    for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                        // A limit of 4 keeps any spaces inside the URL field in fields[3].
                        String[] fields = line.split(" ", 4);
                        // putIfAbsent keeps the first line for a commit and ignores later ones.
                        records.putIfAbsent(fields[0], new BlobRecord(SvnUrl.fromEncoded(fields[3]),
                                Long.parseLong(fields[1]), new Date(Long.parseLong(fields[2]))));
                    }
                } catch (IOException e) {
                    throw AppException.wrap(e);
                }
            }
        }
        return records;
    }

    @Override
    public void record(Revision commit, BlobRecord record) {
        File file = new File(repo.getLocation().getMetaDir(), FILE_NAME);
        // The URL goes last so the four-field split reads it back whole.
        String line = commit + " " + record.getRevision() + " " + record.getDate().getTime() + " " + record.getUrl() + "\n";
        try {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), line.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE,
                    StandardOpenOption.APPEND);
            // If the map was not loaded yet, records() reads the file, which already holds the new
            // line; putIfAbsent then keeps any earlier record for the commit.
            records().putIfAbsent(commit.toString(), record);
        } catch (IOException e) {
            throw AppException.wrap(e);
        }
    }

    @Override
    public Revision insertCommit(CommitBuilder commit, String message, BlobRecord record) {
        commit.setMessage(message);
        Revision id = repo.writeCommit(commit);
        record(id, record);
        return id;
    }
}
