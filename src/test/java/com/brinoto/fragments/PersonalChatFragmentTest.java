package com.brinoto.fragments;

import static com.brinoto.activities.ChatRoomActivityTest.row;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.brinoto.FrixTest;
import com.brinoto.R;
import com.brinoto.activities.MainActivity;
import com.brinoto.activities.PersonalChatActivity;
import com.google.firebase.database.DataSnapshot;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class PersonalChatFragmentTest extends FrixTest {
    /**
     * Rows are looked up by adapter position.
     */
    private String name(RecyclerView list, int i) {
        return ((TextView) row(list, i).findViewById(R.id.pa_row)).getText().toString();
    }

    @Test
    public void listsConversationsAndCreatesOneByName() {
        db.child("USERS/uid-luis/NAME").setValue("Luis");
        db.child("USERS/uid-bea/NAME").setValue("Bea");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        ((NavigationView) main.findViewById(R.id.main_nav)).getMenu().performIdentifierAction(R.id.nav_messages, 0);
        idle();
        // After the switch, the only fragment is the messages one.
        View root = main.getSupportFragmentManager().getFragments().get(0).getView();
        RecyclerView list = root.findViewById(R.id.pc_list);
        TextView empty = root.findViewById(R.id.pc_no);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("No tienes conversaciones", empty.getText().toString());
        assertEquals(0, list.getAdapter().getItemCount());

        root.findViewById(R.id.pc_new).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        AutoCompleteTextView user = dialog.findViewById(R.id.dnc_user);
        View btn = dialog.findViewById(R.id.dnc_btn);
        ListAdapter names = user.getAdapter();
        // Names are sorted alphabetically, and the signed-in user is included.
        assertEquals("Ana Bea Luis", names.getItem(0) + " " + names.getItem(1) + " " + names.getItem(2));
        // The button stays disabled until a listed name is completed.
        assertFalse(btn.isEnabled());
        user.showDropDown();
        idle();
        // Position 2 is "Luis".
        user.setListSelection(2);
        idle();
        user.performCompletion();
        assertEquals("Luis", user.getText().toString());
        assertTrue(btn.isEnabled());
        btn.performClick();
        idle();
        assertFalse(dialog.isShowing());
        DataSnapshot chats = read("PERSONAL CHATS");
        assertEquals(1, chats.getChildrenCount());
        String key = chats.getChildren().iterator().next().getKey();
        // The creator is stored as user1 and the chosen user as user2.
        assertEquals("uid-ana|uid-luis", chats.child(key + "/user1").getValue() + "|" + chats.child(key + "/user2").getValue());
        // Both users get one conversation entry pointing at the same chat key.
        for (String uid : new String[]{UID, "uid-luis"}) {
            DataSnapshot c = read("USERS/" + uid + "/CONVERSATIONS");
            assertEquals(1, c.getChildrenCount());
            assertEquals(key, c.getChildren().iterator().next().child("key").getValue());
        }
        // Hidden as INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, empty.getVisibility());
        assertEquals("Luis", name(list, 0));

        // where the signed-in user is user2, the row names user1; a row opens its chat
        db.child("PERSONAL CHATS/k2/user1").setValue("uid-bea");
        db.child("PERSONAL CHATS/k2/user2").setValue(UID);
        // A conversation key added to the signed-in user's list is enough for a row to appear.
        db.child("USERS/uid-ana/CONVERSATIONS/z/key").setValue("k2");
        idle();
        assertEquals("Luis|Bea", name(list, 0) + "|" + name(list, 1));
        row(list, 1).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(PersonalChatActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("k2", open.getStringExtra("key"));

        // a list left hears no more
        ((NavigationView) main.findViewById(R.id.main_nav)).getMenu().performIdentifierAction(R.id.nav_store, 0);
        idle();
        db.child("USERS/uid-ana/CONVERSATIONS/zz/key").setValue("k3");
        idle();
        // Still two: k3 arrived after the list was left.
        assertEquals(2, list.getAdapter().getItemCount());
    }
}
