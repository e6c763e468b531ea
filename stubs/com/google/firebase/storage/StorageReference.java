// Stand-in for Firebase Storage (a server that can't be had); see README.
package com.google.firebase.storage;

import android.app.ActivityThread;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class StorageReference {
    private final File file;

    StorageReference(File file) {
        this.file = file;
    }

    public StorageReference child(String path) {
        return new StorageReference(new File(file, path));
    }

    /**
     * Copies the bytes the app's ContentResolver reads from the uri (file:// or content://) into
     * the store; its download URL points at the stored copy.
     */
    public UploadTask putFile(Uri uri) {
        try (InputStream in = ActivityThread.currentApplication().getContentResolver().openInputStream(uri)) {
            file.getParentFile().mkdirs();
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return new UploadTask(new UploadTask.TaskSnapshot(Uri.fromFile(file)), null);
        } catch (IOException | RuntimeException e) {
            return new UploadTask(null, e);
        }
    }
}
