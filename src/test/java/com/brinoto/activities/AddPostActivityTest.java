package com.brinoto.activities;

import static com.brinoto.fragments.CommunityFragmentTest.snack;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.brinoto.FrixTest;
import com.brinoto.R;
import com.google.firebase.database.DataSnapshot;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboCursor;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

public class AddPostActivityTest extends FrixTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private AddPostActivity activity;

    @After
    public void forgetStorage() {
        // Cleared so a later test does not upload into this test's removed temporary folder.
        System.clearProperty("frix.storage");
    }

    private File file(String path, long length) throws Exception {
        File file = new File(tmp.getRoot(), path);
        file.getParentFile().mkdirs();
        // setLength gives a file of exact size without writing its bytes, so the size limits can
        // be checked cheaply.
        new RandomAccessFile(file, "rw").setLength(length);
        return file;
    }

    /** Picks the file in the picker the add-media label opens. */
    private String pick(File file) {
        return pick(Uri.fromFile(file));
    }

    private String pick(Uri uri) {
        activity.findViewById(R.id.ap_addimage).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivity();
        // one picker offers both images and videos
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("[image/*, video/*]", Arrays.toString(picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)));
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
        return ((TextView) activity.findViewById(R.id.ap_addimage)).getText().toString();
    }

    private String submit(String title, int category) {
        ((EditText) activity.findViewById(R.id.ap_name)).setText(title);
        ((Spinner) activity.findViewById(R.id.ap_category)).setSelection(category);
        activity.findViewById(R.id.ap_btn).performClick();
        idle();
        return snack(activity.getWindow().getDecorView());
    }

    @Test
    public void submitWritesPostUploadsMediaAndCloses() throws Exception {
        System.setProperty("frix.storage", tmp.newFolder("store").getPath());
        activity = Robolectric.buildActivity(AddPostActivity.class).setup().get();
        String full = "Tienes que llenar todos los campos";
        // Title and category alone are refused: at least one picked file is required.
        assertEquals(full, submit("Mi post", 1));
        // A gallery gives a content:// uri, read through the ContentResolver
        Uri image = Uri.parse("content://media/external/images/media/7");
        shadowOf(activity.getContentResolver()).registerInputStream(image, new ByteArrayInputStream("gato".getBytes()));
        pick(image);
        assertEquals("A\u00f1adir imagenes o videos\nclip.mp47", pick(file("video/clip.mp4", 3)));
        assertEquals(full, submit("", 1));
        assertEquals(full, submit("Mi post", 0));
        // None of the refused submits wrote anything.
        assertNull(read("POSTS").getValue());

        submit("Mi post", 1);
        assertTrue(activity.isFinishing());
        DataSnapshot post = read("POSTS").getChildren().iterator().next();
        String key = post.getKey();
        assertEquals("{category=Comics, creator=Ana, creator_uid=uid-ana, dontlikers=[NON NULL], key=" + key
                + ", likers=[NON NULL], title=Mi post}", new TreeMap<>((Map<?, ?>) post.getValue()).toString().replaceAll(", files=\\{.*?\\}", ""));
        String imageUrl = post.child("files/image").getValue(String.class);
        assertEquals("gato", new String(Files.readAllBytes(new File(Uri.parse(imageUrl).getPath()).toPath())));
        assertTrue(post.child("files/video").getValue(String.class).endsWith("/videos/" + key + "/clip.mp4"));
        DataSnapshot own = read("USERS/" + UID + "/POSTS/" + key);
        // The user's copy keeps image and video as direct children, not under files.
        assertEquals("Mi post Comics " + imageUrl + " " + post.child("files/video").getValue(),
                own.child("title").getValue() + " " + own.child("category").getValue() + " "
                        + own.child("image").getValue() + " " + own.child("video").getValue());
    }

    @Test
    public void picksOverTheSizeLimitsAreRefusedAndFailedUploadsReported() throws Exception {
        System.setProperty("frix.storage", tmp.newFolder("store").getPath());
        activity = Robolectric.buildActivity(AddPostActivity.class).setup().get();
        String none = "A\u00f1adir imagenes o videos\n";
        // 2 << 20 is 2 MiB, within the image limit.
        assertEquals(none + "photo.jpg", pick(file("image/photo.jpg", 2 << 20)));
        // 101 << 20 is 101 MiB, over the video limit, so it is refused and the label keeps only
        // the image.
        assertEquals(none + "photo.jpg", pick(file("video/big.mp4", 101 << 20)));
        // 5 MiB plus 1 KiB is just over the 5 MiB image limit. The refused pick also empties the
        // image already picked.
        assertEquals(none, pick(file("image/big.jpg", (5 << 20) + 1024)));
        assertEquals("El limite de tama\u00f1o para una imagen es de 5mb", snack(activity.getWindow().getDecorView()));
        assertEquals(none + "clip.mp4", pick(file("video/clip.mp4", 2 << 20)));
        // a gallery pick is measured by the size its provider gives
        Uri gallery = Uri.parse("content://gallery/images/8");
        RoboCursor row = new RoboCursor();
        row.setColumnNames(Arrays.asList(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE));
        // 6L << 20 is 6 MiB as the provider reports it; the refusal comes from this size alone,
        // and the picked video stays.
        row.setResults(new Object[][]{{"big.jpg", 6L << 20}});
        shadowOf(activity.getContentResolver()).setCursor(gallery, row);
        assertEquals(none + "clip.mp4", pick(gallery));

        // a failed upload takes the post back, and the post can be sent again
        activity = Robolectric.buildActivity(AddPostActivity.class).setup().get();
        // A missing file is accepted when picked; it fails only at upload time.
        pick(new File(tmp.getRoot(), "image/missing.jpg"));
        assertEquals("Ocurrio un error al subir los archivos", submit("Mi post", 1));
        assertFalse(activity.isFinishing());
        // Neither POSTS nor USERS gets anything after a failed upload, so the post is written only
        // after every upload succeeds.
        assertNull(read("POSTS").getValue());
        assertNull(read("USERS").getValue());
        // The new pick replaces the missing one, and sending again leaves exactly one post.
        pick(file("image/photo.jpg", 3));
        submit("Mi post", 1);
        assertTrue(activity.isFinishing());
        assertEquals(1, read("POSTS").getChildrenCount());
    }
}
