/*
 * Holds one node's path, commit, active flag, state and property map in plain mutable fields,
 * filled through setters and read through the SvnConfigView getters. copy() gives a snapshot whose
 * map can be edited apart from this one.
 */
package app.commit;

import java.util.HashMap;
import java.util.Map;

import org.tmatesoft.svn.core.SVNPropertyValue;

/**
 * A path of a branch with its commit, state and properties, as set.
 */
class DefaultSvnConfigView implements SvnConfigView {

    /**
     * Starts empty rather than null, so path comparisons work on an unset view.
     */
    private String path = "";
    private Revision commit;
    private boolean active;
    private NodeType state;
    private final Map properties = new HashMap();

    public String getPath() {
        return path;
    }

    public Revision getCommit() {
        return commit;
    }

    public boolean isActive() {
        return active;
    }

    public NodeType getState() {
        return state;
    }

    /**
     * True when the view stands for no node, as the missing side of a tree diff.
     */
    public boolean isEnabled() {
        // An unset state counts too, so a new view is missing until setState runs.
        return state == null || state == NodeType.MISSING;
    }

    public Map getProperties() {
        return properties;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setProperty(String name, SVNPropertyValue value) {
        // Null deletes the name, so the map never holds null values.
        if (value == null) {
            properties.remove(name);
        } else {
            properties.put(name, value);
        }
    }

    public void setCommit(Revision commit) {
        this.commit = commit;
    }

    public void setState(NodeType state) {
        this.state = state;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public SvnConfigView copy() {
        DefaultSvnConfigView copy = new DefaultSvnConfigView();
        copy.path = path;
        copy.commit = commit;
        copy.active = active;
        copy.state = state;
        // A fresh map, but the property value objects themselves are shared.
        copy.properties.putAll(properties);
        return copy;
    }
}
