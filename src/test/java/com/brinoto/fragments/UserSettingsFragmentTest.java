package com.brinoto.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Canvas;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinoto.FrixTest;
import com.brinoto.R;
import com.brinoto.activities.EditPostActivity;
import com.brinoto.activities.MainActivity;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Native graphics make bitmaps hold real pixels, which shown() relies on.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UserSettingsFragmentTest extends FrixTest {
    MainActivity activity;
    Fragment settings;
    String user = "USERS/" + UID + "/";

    View open() {
        ((NavigationView) activity.findViewById(R.id.main_nav)).getMenu().performIdentifierAction(R.id.nav_settings, 0);
        idle();
        settings = activity.getSupportFragmentManager().getFragments().get(0);
        return settings.getView();
    }

    String snackbar() {
        TextView text = activity.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    File storage() throws Exception {
        File store = Files.createTempDirectory("store").toFile();
        // Points the app's file storage at a temp directory; it is cleared after each test.
        System.setProperty("frix.storage", store.getPath());
        return store;
    }

    @After
    public void forgetStorage() {
        System.clearProperty("frix.storage");
    }

    /** The colour of the picture an ImageView shows. */
    static int shown(ImageView view) {
        // Draws the picture into a 4×4 bitmap and reads its centre pixel; 0 means no picture.
        Bitmap drawn = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        if (view.getDrawable() == null) return 0;
        view.getDrawable().setBounds(0, 0, 4, 4);
        view.getDrawable().draw(new Canvas(drawn));
        return drawn.getPixel(2, 2);
    }

    void pick(File file, int result) {
        // Hands the picker result straight to the fragment.
        settings.onActivityResult(50, result, new Intent().setData(Uri.fromFile(file)));
        idle();
    }

    @Test
    public void showsAndChangesSettingsThenListsOwnPosts() throws Exception {
        File store = storage();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View v = open();
        ImageView picture = v.findViewById(R.id.settings_profile);
        EditText name = v.findViewById(R.id.settings_name);
        CheckBox notifs = v.findViewById(R.id.settings_notifs);
        assertEquals(R.drawable.logo, shadowOf(picture.getDrawable()).getCreatedFromResId());
        assertEquals("Ana", name.getText().toString());
        assertTrue(notifs.isChecked());
        assertEquals("No has creado ningun post", ((TextView) v.findViewById(R.id.settings_yourposts)).getText().toString());
        assertEquals(View.GONE, v.findViewById(R.id.settings_yourposts_list).getVisibility());

        name.setText("Eva");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // An empty name is ignored, so NAME stays "Eva".
        name.setText("");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        assertEquals("Eva", read(user + "NAME").getValue());
        assertEquals("Eva", FirebaseAuth.getInstance().getCurrentUser().getDisplayName());
        notifs.performClick();
        // Written without an idle; the click stores false at once.
        assertEquals(false, read(user + "NOTIFICATIONS").getValue());

        View password = v.findViewById(R.id.settings_changepassword);
        password.performClick();
        idle();
        assertEquals("Hemos enviado un e-mail para que cambies tu contraseña a ana@example.com", snackbar());
        // The button stays disabled after one request.
        assertFalse(password.isEnabled());

        File image = new File(Files.createTempDirectory("image").toFile(), "pic.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap red = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
            red.eraseColor(Color.RED);
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        pick(image, Activity.RESULT_OK);
        // Stored under profile_pics/image/<uid>/ with the picked file's name.
        File stored = new File(store, "profile_pics/image/" + UID + "/pic.png");
        assertTrue(stored.exists());
        // PROFILE_PIC holds a URI of the stored copy.
        assertEquals(stored.getPath(), Uri.parse((String) read(user + "PROFILE_PIC").getValue()).getPath());
        assertEquals(Color.RED, shown(picture));

        Map<String, Object> post = new HashMap<>();
        post.put("title", "Mi post");
        post.put("key", "p1");
        post.put("creator", "Eva");
        post.put("creator_uid", UID);
        post.put("likers", Arrays.asList("NON NULL"));
        post.put("dontlikers", Arrays.asList("NON NULL"));
        db.child("POSTS/p1").setValue(post);
        db.child(user + "POSTS/p1").setValue(post);
        v = open();
        RecyclerView list = v.findViewById(R.id.settings_yourposts_list);
        // Unspecified measure, then a fixed 1000×5000 layout, so row 0 gets a view holder.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 5000);
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Mi post", ((TextView) row.findViewById(R.id.post_title)).getText().toString());
        // Rows of the user's own posts hide the like controls and the count.
        assertEquals(View.GONE, row.findViewById(R.id.post_like).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.post_dontlike).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.post_likes).getVisibility());
        row.findViewById(R.id.post_edit).performClick();
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditPostActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("p1", edit.getStringExtra("KEY"));
        // The picture is loaded again asynchronously for the new view, so this polls up to 100
        // times, 20 ms apart (about 2 s).
        picture = v.findViewById(R.id.settings_profile);
        for (int i = 0; i < 100 && shown(picture) != Color.RED; i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals(Color.RED, shown(picture));
    }

    @Test
    public void opensWithoutANotificationsValueAndSurvivesALateReply() {
        db.child(user + "PROFILE_PIC").setValue("file:///pic.png");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // With NOTIFICATIONS absent, the checkbox defaults to checked.
        db.child(user + "NOTIFICATIONS").setValue(null);
        assertTrue(((CheckBox) open().findViewById(R.id.settings_notifs)).isChecked());

        // the user leaves before the data arrives
        ActivityController<MainActivity> left = Robolectric.buildActivity(MainActivity.class).setup();
        ((NavigationView) left.get().findViewById(R.id.main_nav)).getMenu().performIdentifierAction(R.id.nav_settings, 0);
        left.get().findViewById(R.id.main_pager).measure(0, 0);
        settings = left.get().getSupportFragmentManager().getFragments().get(0);
        // Destroyed before idle, so the database reply arrives after the fragment is gone; it must
        // not be added again or fail.
        left.pause().stop().destroy();
        idle();
        assertFalse(settings.isAdded());
    }

    @Test
    public void ignoresCancelledNonImageAndUnreadablePictures() throws Exception {
        File store = storage();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        open();
        File dir = Files.createTempDirectory("image").toFile();
        File pic = new File(dir, "pic.png");
        // One byte is not a readable PNG.
        Files.write(pic.toPath(), new byte[]{1});
        File other = new File(Files.createTempDirectory("doc").toFile(), "a.txt");
        Files.write(other.toPath(), new byte[]{1});
        pick(pic, Activity.RESULT_CANCELED);
        pick(other, Activity.RESULT_OK);
        pick(new File(dir, "missing.png"), Activity.RESULT_OK);
        // Cancelled, non-image and missing files all leave PROFILE_PIC unset.
        assertNull(read(user + "PROFILE_PIC").getValue());
        String[] uploaded = new File(store, "profile_pics/image").list();
        // The folder may not even exist.
        assertTrue(uploaded == null || uploaded.length == 0);
    }
}
