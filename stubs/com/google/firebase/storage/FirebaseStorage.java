// Stand-in for Firebase Storage (a server that can't be had); see README. Files are kept in the
// folder named by the system property frix.storage (by default frix-storage in the temp folder).
package com.google.firebase.storage;

import java.io.File;

public class FirebaseStorage {
    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    public StorageReference getReference() {
        String folder = System.getProperty("frix.storage",
                new File(System.getProperty("java.io.tmpdir"), "frix-storage").getPath());
        return new StorageReference(new File(folder));
    }
}
