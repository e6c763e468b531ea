// Stand-in for the Firebase Realtime Database client (not served by the registries); see README.
package com.google.firebase.database;

import java.util.Map;
import java.util.TreeMap;

public class MutableData {
    Object node;
    private final MutableData parent;
    private final String name;

    MutableData(Object node) {
        this(node, null, null);
    }

    private MutableData(Object node, MutableData parent, String name) {
        this.node = node;
        this.parent = parent;
        this.name = name;
    }

    /** The data at a path below this one; setting its value changes this data too. */
    public MutableData child(String path) {
        MutableData current = this;
        for (String segment : Mapper.segments(path)) {
            Object child = current.node instanceof Map ? ((Map<?, ?>) current.node).get(segment) : null;
            current = new MutableData(child, current, segment);
        }
        return current;
    }

    public Object getValue() {
        return Mapper.toPlain(node);
    }

    public <T> T getValue(Class<T> valueType) {
        return Mapper.convert(node, valueType);
    }

    public void setValue(Object value) {
        node = Mapper.toNode(value);
        if (parent != null) parent.put(name, node);
    }

    @SuppressWarnings("unchecked")
    private void put(String child, Object value) {
        Map<String, Object> children = node instanceof Map ? (Map<String, Object>) node : new TreeMap<String, Object>(Mapper.KEY_ORDER);
        if (value == null) children.remove(child);
        else children.put(child, value);
        node = children.isEmpty() ? null : children;
        if (parent != null) parent.put(name, node);
    }
}
