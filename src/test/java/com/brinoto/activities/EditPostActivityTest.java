package com.brinoto.activities;

import static com.brinoto.fragments.CommunityFragmentTest.open;
import static com.brinoto.fragments.CommunityFragmentTest.post;
import static com.brinoto.fragments.CommunityFragmentTest.row;
import static com.brinoto.fragments.CommunityFragmentTest.snack;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import com.brinoto.FrixTest;
import com.brinoto.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class EditPostActivityTest extends FrixTest {

    /**
     * Title and category from both POSTS/key and USERS/uid/POSTS/key; an edit must keep the two
     * copies equal.
     */
    private String saved(String key) {
        return read("POSTS/" + key + "/title").getValue() + " " + read("POSTS/" + key + "/category").getValue() + " "
                + read("USERS/" + UID + "/POSTS/" + key + "/title").getValue() + " "
                + read("USERS/" + UID + "/POSTS/" + key + "/category").getValue();
    }

    @Test
    public void editOfOwnPostSavesTitleAndCategoryInBothPlaces() {
        String key = post(db, "Viejo", "Comics", 0, UID);
        // Copies the post under the user's own POSTS node so the settings list has a row to edit.
        db.child("USERS/" + UID + "/POSTS/" + key).setValue(read("POSTS/" + key).getValue());
        MainActivity main = open(R.id.nav_settings, 0);
        row(main.findViewById(R.id.settings_yourposts_list), R.id.post_title, "Viejo").findViewById(R.id.post_edit).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(EditPostActivity.class.getName(), intent.getComponent().getClassName());
        EditPostActivity activity = Robolectric.buildActivity(EditPostActivity.class, intent).setup().get();
        idle();
        EditText title = activity.findViewById(R.id.ap_name);
        Spinner category = activity.findViewById(R.id.ap_category);
        assertEquals("Viejo Comics", title.getText() + " " + category.getSelectedItem());

        // An empty title is refused with a snackbar and neither copy changes.
        title.setText("");
        activity.findViewById(R.id.ap_btn).performClick();
        idle();
        assertEquals("Tienes que llenar todos los campos", snack(activity.getWindow().getDecorView()));
        assertEquals("Viejo Comics Viejo Comics", saved(key));

        title.setText("Nuevo");
        // Index 4 of the category spinner is "Videojuegos", as the next check shows.
        category.setSelection(4);
        activity.findViewById(R.id.ap_btn).performClick();
        idle();
        assertEquals("Nuevo Videojuegos Nuevo Videojuegos", saved(key));
        // A successful save closes the screen.
        assertTrue(activity.isFinishing());
    }
}
