// Stand-in for the SVN client library: a set of named properties.
package org.tmatesoft.svn.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Properties by name. A name may map to null, which means "removed" in a set of changes.
 */
public class SVNProperties {

    private final Map<String, SVNPropertyValue> properties;

    public SVNProperties() {
        this(new LinkedHashMap<>());
    }

    private SVNProperties(Map<String, SVNPropertyValue> properties) {
        this.properties = properties;
    }

    /** A view over the given map; changes go through to it. */
    public static SVNProperties wrap(Map<String, SVNPropertyValue> map) {
        return new SVNProperties(map == null ? new LinkedHashMap<>() : map);
    }

    public void put(String name, String value) {
        properties.put(name, SVNPropertyValue.create(value));
    }

    public void put(String name, SVNPropertyValue value) {
        properties.put(name, value);
    }

    public SVNPropertyValue getSVNPropertyValue(String name) {
        return properties.get(name);
    }

    public String getStringValue(String name) {
        SVNPropertyValue value = properties.get(name);
        return value == null ? null : value.toString();
    }

    public Set<String> nameSet() {
        return properties.keySet();
    }

    public Map<String, SVNPropertyValue> asMap() {
        return properties;
    }

    public int size() {
        return properties.size();
    }

    /**
     * The changes that turn these properties into the given ones: names added or changed there
     * with their new value, names missing there with null.
     */
    public SVNProperties compareTo(SVNProperties other) {
        SVNProperties changes = new SVNProperties();
        for (Map.Entry<String, SVNPropertyValue> entry : other.properties.entrySet()) {
            if (!properties.containsKey(entry.getKey())
                    || !Objects.equals(properties.get(entry.getKey()), entry.getValue())) {
                changes.put(entry.getKey(), entry.getValue());
            }
        }
        for (String name : properties.keySet()) {
            if (!other.properties.containsKey(name)) {
                changes.put(name, (SVNPropertyValue) null);
            }
        }
        return changes;
    }

    @Override
    public String toString() {
        return properties.toString();
    }
}
