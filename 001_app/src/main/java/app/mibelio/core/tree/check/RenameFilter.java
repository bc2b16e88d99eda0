/*
 * Sets svn:mime-type application/octet-stream on file entries whose .gitattributes give them
 * binary or text=false. attributesOf merges the rules of each directory on the path, rulesOf reads
 * and caches one directory's .gitattributes as split lines, and matches tests one pattern against
 * the path relative to that directory; CopyFilter calls attributesOf as well.
 */
package app.mibelio.core.tree.check;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jgit.fnmatch.FileNameMatcher;
import org.tmatesoft.svn.core.SVNPropertyValue;

import app.commit.NodeType;
import app.commit.SvnConfigView;
import app.mibelio.core.MibeLioRepository;
import app.mibelio.core.PathUtil;
import app.mibelio.core.tree.TreeWalker;

/**
 * Marks files that .gitattributes calls binary (or -text) with svn:mime-type
 * application/octet-stream.
 */
public class RenameFilter implements EntryCheck {

    private final MibeLioRepository repo;
    /**
     * Directory path to its parsed rules; an empty list is cached for a directory without
     * .gitattributes, so each directory is read once per cache.
     */
    private final Map cache;

    public RenameFilter(MibeLioRepository repo, Map cache) {
        this.repo = repo;
        this.cache = cache;
    }

    public void apply(TreeWalker walker, String path, SvnConfigView view) {
        if (view.getState() != NodeType.FILE) {
            return;
        }
        Map<String, String> attributes = attributesOf(repo, walker, cache, path);
        // A line "*.bin -text" sets text=false and so marks the file, as does a bare "binary".
        if (attributes.containsKey("binary") || "false".equals(attributes.get("text"))) {
            view.setProperty("svn:mime-type", SVNPropertyValue.create("application/octet-stream"));
        }
    }

    /**
     * The attributes the .gitattributes files of path's directory and its parents give path, the
     * deepest file last so its lines win; "-attr" reads as attr=false, "attr" as attr=true.
     */
    static Map<String, String> attributesOf(MibeLioRepository repo, TreeWalker walker, Map cache, String path) {
        Map<String, String> attributes = new HashMap<String, String>();
        for (String directory : PathUtil.split(path, 0, false)) {
            for (String[] rule : rulesOf(repo, walker, cache, directory)) {
                // Within one file, later matching lines overwrite earlier ones for the same
                // attribute.
                if (matches(rule[0], PathUtil.relativeFrom(directory, path))) {
                    for (int i = 1; i < rule.length; i++) {
                        String attribute = rule[i];
                        if (attribute.startsWith("-")) {
                            attributes.put(attribute.substring(1), "false");
                        } else if (attribute.indexOf('=') > 0) {
                            attributes.put(attribute.substring(0, attribute.indexOf('=')), attribute.substring(attribute.indexOf('=') + 1));
                        } else {
                            attributes.put(attribute, "true");
                        }
                    }
                }
            }
        }
        return attributes;
    }

    private static List<String[]> rulesOf(MibeLioRepository repo, TreeWalker walker, Map cache, String directory) {
        List<String[]> rules = (List<String[]>) cache.get(directory);
        if (rules == null) {
            rules = new ArrayList<String[]>();
            SvnConfigView file = walker.getSource().list(directory).get(".gitattributes");
            if (file != null && file.getCommit() != null) {
                for (String line : new String(repo.readBlob(file.getCommit()), StandardCharsets.UTF_8).split("\r?\n")) {
                    String rule = line.trim();
                    if (rule.length() > 0 && !rule.startsWith("#")) {
                        // Each line splits on whitespace into the pattern followed by its
                        // attributes, e.g. "*.png binary -diff".
                        rules.add(rule.split("\\s+"));
                    }
                }
            }
            cache.put(directory, rules);
        }
        return rules;
    }

    private static boolean matches(String pattern, String relativePath) {
        // A pattern without a slash is tested against the last segment only, so "*.png" matches
        // "img/a.png"; one with a slash is tested against the whole relative path, a leading slash
        // dropped.
        String subject = pattern.indexOf('/') >= 0 ? relativePath : PathUtil.lastSegment(relativePath);
        try {
            FileNameMatcher matcher = new FileNameMatcher(pattern.startsWith("/") ? pattern.substring(1) : pattern, null);
            matcher.append(subject);
            return matcher.isMatch();
        } catch (Exception e) {
            return pattern.equals(subject);
        }
    }
}
