// Stand-in for the Firebase Realtime Database client (not served by the registries); see README.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;

public class DatabaseReference extends Query {
    DatabaseReference(FirebaseDatabase database, List<String> path) {
        super(database, path, null, null, 0);
    }

    public DatabaseReference child(String pathString) {
        List<String> childPath = new ArrayList<>(path);
        childPath.addAll(Mapper.segments(pathString));
        return new DatabaseReference(database, childPath);
    }

    public DatabaseReference push() {
        return child(database.pushKey());
    }

    public String getKey() {
        return super.getKey();
    }

    public void setValue(Object value) {
        database.write(path, Mapper.toNode(value));
    }

    public void runTransaction(final Transaction.Handler handler) {
        // Runs once on the caller's thread; Firebase may rerun it elsewhere.
        Transaction.Result result = handler.doTransaction(new MutableData(database.read(path)));
        database.write(path, result.data.node);
        final DataSnapshot committed = new DataSnapshot(getKey(), database.read(path));
        database.post(new Runnable() {
            @Override
            public void run() {
                handler.onComplete(null, true, committed);
            }
        });
    }
}
