/*
 * Sets svn:eol-style on file entries from the eol and text attributes that
 * RenameFilter.attributesOf gathers, and remembers the chosen style per path so later visits skip
 * the lookup.
 */
package app.mibelio.core.tree.check;

import java.util.Map;

import org.tmatesoft.svn.core.SVNPropertyValue;

import app.commit.NodeType;
import app.commit.SvnConfigView;
import app.mibelio.core.MibeLioRepository;
import app.mibelio.core.tree.TreeWalker;

/**
 * Gives text files the svn:eol-style their .gitattributes ask for: eol=lf gives LF, eol=crlf CRLF,
 * text alone native. The result per path is kept in the second cache.
 */
public class CopyFilter implements EntryCheck {

    private final MibeLioRepository repo;
    private final Map attributeCache;
    private final Map propertyCache;

    public CopyFilter(MibeLioRepository repo, Map attributeCache, Map propertyCache) {
        this.repo = repo;
        this.attributeCache = attributeCache;
        this.propertyCache = propertyCache;
    }

    public void apply(TreeWalker walker, String path, SvnConfigView view) {
        if (view.getState() != NodeType.FILE) {
            return;
        }
        String style = (String) propertyCache.get(path);
        // A stored null means the path was already checked and needs no style, so containsKey
        // keeps it from being looked up again.
        if (style == null && !propertyCache.containsKey(path)) {
            Map<String, String> attributes = RenameFilter.attributesOf(repo, walker, attributeCache, path);
            String eol = attributes.get("eol");
            // eol outranks text: a file with "text eol=crlf" ends up CRLF, and one with only
            // "text" gets native.
            if ("lf".equals(eol)) {
                style = "LF";
            } else if ("crlf".equals(eol)) {
                style = "CRLF";
            } else if ("true".equals(attributes.get("text"))) {
                style = "native";
            }
            // Null is stored too, for paths that get no style.
            propertyCache.put(path, style);
        }
        if (style != null) {
            view.setProperty("svn:eol-style", SVNPropertyValue.create(style));
        }
    }
}
