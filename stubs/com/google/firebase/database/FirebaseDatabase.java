// Stand-in for the Firebase Realtime Database client (not served by the registries); see README.
// The server is replaced by one tree held in this process, one per application instance (a new
// process under the host starts empty). Writes apply at once; listeners hear of them later on the
// main thread, as with the real client.
package com.google.firebase.database;

import android.app.ActivityThread;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static FirebaseDatabase instance;

    private final Application application;
    private final Map<String, Object> root = new TreeMap<>(Mapper.KEY_ORDER);
    private final List<Registration> registrations = new ArrayList<>();
    private long lastPushTime;
    private long pushCounter;

    private FirebaseDatabase(Application application) {
        this.application = application;
    }

    public static synchronized FirebaseDatabase getInstance() {
        Application current = ActivityThread.currentApplication();
        if (instance == null || instance.application != current) instance = new FirebaseDatabase(current);
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new ArrayList<String>());
    }

    /** Push keys: 8 characters of time, then 12 of a counter, so they sort by creation. */
    synchronized String pushKey() {
        lastPushTime = Math.max(lastPushTime, System.currentTimeMillis());
        // The last 12 characters count up from zero, where Firebase makes them random.
        return encode(lastPushTime, 8) + encode(pushCounter++, 12);
    }

    private static String encode(long value, int length) {
        String chars = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
        char[] out = new char[length];
        for (int i = length - 1; i >= 0; i--) {
            out[i] = chars.charAt((int) (value % 64));
            value /= 64;
        }
        return new String(out);
    }

    synchronized Object read(List<String> path) {
        Object node = root;
        for (String segment : path) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(segment) : null;
        }
        return Mapper.copy(node);
    }

    @SuppressWarnings("unchecked")
    synchronized void write(List<String> path, Object node) {
        if (path.isEmpty()) {
            root.clear();
            if (node instanceof Map) root.putAll((Map<String, Object>) node);
        } else {
            List<Map<String, Object>> parents = new ArrayList<>();
            Map<String, Object> parent = root;
            for (String segment : path.subList(0, path.size() - 1)) {
                parents.add(parent);
                Object child = parent.get(segment);
                if (!(child instanceof Map)) {
                    if (node == null) return;
                    child = new TreeMap<String, Object>(Mapper.KEY_ORDER);
                    parent.put(segment, child);
                }
                parent = (Map<String, Object>) child;
            }
            String name = path.get(path.size() - 1);
            if (node != null) {
                parent.put(name, node);
            } else {
                parent.remove(name);
                // A branch left without children no longer exists.
                for (int i = parents.size() - 1; i >= 0 && parent.isEmpty(); i--) {
                    parents.get(i).remove(path.get(i));
                    parent = parents.get(i);
                }
            }
        }
        for (Registration registration : new ArrayList<>(registrations)) update(registration);
    }

    synchronized void add(Registration registration) {
        registrations.add(registration);
        update(registration);
    }

    synchronized void remove(List<String> path, Object listener) {
        for (Registration registration : new ArrayList<>(registrations)) {
            if (registration.query.path.equals(path) && registration.listener == listener) {
                registrations.remove(registration);
            }
        }
    }

    /** Tells one listener what changed in its view since it last heard. */
    private void update(final Registration registration) {
        final Query query = registration.query;
        final Object view = query.view(read(query.path));
        final Object last = registration.last;
        if (registration.heard && (view == null ? last == null : view.equals(last))) return;
        registration.heard = true;
        registration.last = view;
        if (registration.once) registrations.remove(registration);
        post(new Runnable() {
            @Override
            public void run() {
                if (!registration.once && !registrations.contains(registration)) return;
                if (registration.listener instanceof ValueEventListener) {
                    ((ValueEventListener) registration.listener).onDataChange(new DataSnapshot(query.getKey(), view));
                } else {
                    tellChildren((ChildEventListener) registration.listener, (Map<?, ?>) last, (Map<?, ?>) view);
                }
            }
        });
    }

    /**
     * onChildMoved is never raised here, while Firebase raises it when a child moves in the order.
     */
    private static void tellChildren(ChildEventListener listener, Map<?, ?> before, Map<?, ?> after) {
        before = before == null ? new LinkedHashMap<>() : before;
        after = after == null ? new LinkedHashMap<>() : after;
        for (Map.Entry<?, ?> entry : before.entrySet()) {
            if (!after.containsKey(entry.getKey())) {
                listener.onChildRemoved(new DataSnapshot((String) entry.getKey(), entry.getValue()));
            }
        }
        String previous = null;
        for (Map.Entry<?, ?> entry : after.entrySet()) {
            DataSnapshot child = new DataSnapshot((String) entry.getKey(), entry.getValue());
            if (!before.containsKey(entry.getKey())) {
                listener.onChildAdded(child, previous);
            } else if (!entry.getValue().equals(before.get(entry.getKey()))) {
                listener.onChildChanged(child, previous);
            }
            previous = (String) entry.getKey();
        }
    }

    void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    static class Registration {
        final Query query;
        final Object listener;
        final boolean once;
        boolean heard;
        Object last;

        Registration(Query query, Object listener, boolean once) {
            this.query = query;
            this.listener = listener;
            this.once = once;
        }
    }
}
