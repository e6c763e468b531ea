// Stand-in for the Firebase Realtime Database client (not served by the registries); see README.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Query {
    final FirebaseDatabase database;
    final List<String> path;
    private final String orderByChild;
    private final Object equalTo;
    private final int limitToLast;

    Query(FirebaseDatabase database, List<String> path, String orderByChild, Object equalTo, int limitToLast) {
        this.database = database;
        this.path = path;
        this.orderByChild = orderByChild;
        this.equalTo = equalTo;
        this.limitToLast = limitToLast;
    }

    String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    /**
     * A second orderByChild replaces the first here; Firebase throws.
     */
    public Query orderByChild(String child) {
        return new Query(database, path, child, equalTo, limitToLast);
    }

    public Query equalTo(String value) {
        return new Query(database, path, orderByChild, value, limitToLast);
    }

    /**
     * A limit of 0 or below means no limit here; Firebase throws for it.
     */
    public Query limitToLast(int limit) {
        return new Query(database, path, orderByChild, equalTo, limit);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.add(new FirebaseDatabase.Registration(this, listener, false));
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.add(new FirebaseDatabase.Registration(this, listener, true));
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        database.add(new FirebaseDatabase.Registration(this, listener, false));
        return listener;
    }

    /** Removes the listener from this location, whichever query it was added through. */
    public void removeEventListener(ValueEventListener listener) {
        database.remove(path, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        database.remove(path, listener);
    }

    /** The data this query delivers: the node itself, or its children ordered, filtered and limited. */
    Object view(Object node) {
        if (orderByChild == null && equalTo == null && limitToLast == 0) return node;
        if (!(node instanceof Map)) return null;
        List<Map.Entry<String, Object>> children = new ArrayList<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) node).entrySet()) {
            @SuppressWarnings("unchecked") Map.Entry<String, Object> child = (Map.Entry<String, Object>) entry;
            if (equalTo == null || Mapper.compareValues(orderValue(child), equalTo) == 0) children.add(child);
        }
        Collections.sort(children, new Comparator<Map.Entry<String, Object>>() {
            @Override
            public int compare(Map.Entry<String, Object> a, Map.Entry<String, Object> b) {
                int byValue = Mapper.compareValues(orderValue(a), orderValue(b));
                return byValue != 0 ? byValue : Mapper.KEY_ORDER.compare(a.getKey(), b.getKey());
            }
        });
        if (limitToLast > 0 && children.size() > limitToLast) {
            children = children.subList(children.size() - limitToLast, children.size());
        }
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> child : children) result.put(child.getKey(), child.getValue());
        return result.isEmpty() ? null : result;
    }

    private Object orderValue(Map.Entry<String, Object> child) {
        if (orderByChild == null) return null;
        return new DataSnapshot(null, child.getValue()).child(orderByChild).getValue();
    }
}
