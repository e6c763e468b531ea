// Stand-in for Firebase Authentication (a sign-in service, not rebuilt); see README.
// The signed-in user is the one the start command or a test names in the system properties
// frix.uid, frix.name and frix.email; without frix.uid nobody is signed in.
package com.google.firebase.auth;

import android.app.ActivityThread;
import android.app.Application;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseAuth {
    private static FirebaseAuth instance;

    private final Application application;
    private FirebaseUser user;

    private FirebaseAuth(Application application) {
        this.application = application;
    }

    public static synchronized FirebaseAuth getInstance() {
        Application current = ActivityThread.currentApplication();
        if (instance == null || instance.application != current) instance = new FirebaseAuth(current);
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        String uid = System.getProperty("frix.uid");
        if (uid == null) return null;
        if (user == null || !user.getUid().equals(uid)) {
            user = new FirebaseUser(uid, System.getProperty("frix.name"), System.getProperty("frix.email"));
        }
        return user;
    }

    /** No mail leaves this machine: the request is accepted as the service would accept it. */
    public Task<Void> sendPasswordResetEmail(String email) {
        return Tasks.forResult(null);
    }
}
