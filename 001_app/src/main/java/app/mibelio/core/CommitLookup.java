package app.mibelio.core;

import app.commit.Revision;
import app.commit.RevisionLocation;
import app.commit.RevisionRange;
import app.mibelio.errors.AppException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The commits fetched for one branch ref by SVN revision, kept in a file of "revision commit"
 * lines.
 */
public class CommitLookup {

    private final File file;
    private final TreeMap<Long, Revision> commits = new TreeMap<Long, Revision>();

    public CommitLookup(File file) {
        this.file = file;
        try {
            if (file.isFile()) {
                for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                    String[] fields = line.split(" ");
                    commits.put(Long.valueOf(fields[0]), new Revision(fields[1]));
                }
            }
        } catch (IOException e) {
            throw AppException.wrap(e);
        }
    }

    /**
     * The branch's commit at the revision: the one fetched last at or before it.
     */
    public Revision findAt(long revision) {
        Map.Entry<Long, Revision> entry = commits.floorEntry(revision);
        return entry == null ? null : entry.getValue();
    }

    /**
     * With mode 0 the revision of the commit findAt gives, with mode 1 the revision itself when
     * the branch has a commit then; -1 when it has none.
     */
    public long findRevision(long revision, int mode) {
        Long found = commits.floorKey(revision);
        if (found == null) {
            return -1;
        }
        return mode == 0 ? found.longValue() : revision;
    }

    /**
     * The commit of the last revision in start..end fetched for the branch.
     */
    public Revision findLast(long end, long start) {
        Map.Entry<Long, Revision> entry = commits.floorEntry(end);
        return entry == null || entry.getKey() < start ? null : entry.getValue();
    }

    /**
     * The commit of the first revision in start..end fetched for the branch.
     */
    public Revision findFirst(long start, long end) {
        Map.Entry<Long, Revision> entry = commits.ceilingEntry(start);
        return entry == null || entry.getKey() > end ? null : entry.getValue();
    }

    public List<Revision> listBetween(long start, long end) {
        return new ArrayList<Revision>(commits.subMap(start, true, end, true).values());
    }

    /**
     * The revisions in the range with their commits, lowest first, no more than the range's limit
     * when that is not negative. The entries carry no path.
     */
    public List<RevisionLocation> listRevisions(RevisionRange range) {
        List<RevisionLocation> result = new ArrayList<RevisionLocation>();
        for (Map.Entry<Long, Revision> entry : commits.subMap(range.lower(), true, range.upper(), true).entrySet()) {
            if (range.getLimit() >= 0 && result.size() >= range.getLimit()) {
                break;
            }
            result.add(new RevisionLocation(null, entry.getKey(), entry.getValue()));
        }
        return result;
    }

    public void put(Revision commit, long revision) {
        commits.put(revision, commit);
        write((revision + " " + commit + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
    }

    public void clear() {
        commits.clear();
        write(new byte[0], StandardOpenOption.TRUNCATE_EXISTING);
    }

    private void write(byte[] bytes, StandardOpenOption option) {
        try {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), bytes, StandardOpenOption.CREATE, StandardOpenOption.WRITE, option);
        } catch (IOException e) {
            throw AppException.wrap(e);
        }
    }
}
