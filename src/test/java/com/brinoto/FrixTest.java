package com.brinoto;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** Signs in the stand-in user and gives the tests the stand-in database. */
@RunWith(RobolectricTestRunner.class)
public abstract class FrixTest {
    /**
     * Stored paths and uids are checked against this value, e.g. creator_uid=uid-ana.
     */
    protected static final String UID = "uid-ana";
    protected DatabaseReference db;

    @Before
    public void signIn() {
        // Set before every test, so each one runs as this user with the name Ana.
        System.setProperty("frix.uid", UID);
        System.setProperty("frix.name", "Ana");
        System.setProperty("frix.email", "ana@example.com");
        db = FirebaseDatabase.getInstance().getReference();
    }

    /** Runs what is waiting on the main thread, such as database callbacks. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected DataSnapshot read(String path) {
        // A one-element array so the anonymous listener can hand the snapshot out.
        final DataSnapshot[] snapshot = new DataSnapshot[1];
        db.child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                snapshot[0] = dataSnapshot;
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        // The read only completes because idle runs the callback; if the listener is cancelled or
        // never called, the result is null.
        idle();
        return snapshot[0];
    }
}
