// Stand-in for the Firebase Realtime Database client (not served by the registries); see README.
package com.google.firebase.database;

public class MutableData {
    Object node;

    MutableData(Object node) {
        this.node = node;
    }

    public <T> T getValue(Class<T> valueType) {
        return Mapper.convert(node, valueType);
    }

    public void setValue(Object value) {
        node = Mapper.toNode(value);
    }
}
