package com.brinoto.activities;

import static org.junit.Assert.*;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.brinoto.FrixTest;
import com.brinoto.R;
import com.brinoto.models.ChatMessage;
import com.google.firebase.database.DataSnapshot;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class PersonalChatActivityTest extends FrixTest {
    private ActivityController<PersonalChatActivity> controller;
    private RecyclerView list;

    /** Opens chat k between user1 and user2, checks the title and sends "Hola"; returns the stored message. */
    private DataSnapshot chat(String user1, String user2, String title, String luisToken) {
        db.child("USERS/uid-ana/FCM").setValue("tok-ana");
        db.child("USERS/uid-luis/NAME").setValue("Luis");
        db.child("USERS/uid-luis/FCM").setValue(luisToken);
        // The chat node names both participants. The bar title is the other one's NAME.
        db.child("PERSONAL CHATS/k/user1").setValue(user1);
        db.child("PERSONAL CHATS/k/user2").setValue(user2);
        controller = Robolectric.buildActivity(PersonalChatActivity.class, new Intent().putExtra("key", "k")).setup();
        PersonalChatActivity a = controller.get();
        idle();
        assertEquals(title, a.getSupportActionBar().getTitle());
        EditText input = a.findViewById(R.id.pcr_input);
        input.setText("Hola");
        a.findViewById(R.id.pcr_send).performClick();
        idle();
        assertEquals("", input.getText().toString());
        list = a.findViewById(R.id.pcr_list);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Hola", ((TextView) ChatRoomActivityTest.row(list, 0).findViewById(R.id.chatmessage_text)).getText().toString());
        DataSnapshot k = read("PERSONAL CHATS/k");
        // Holds user1, user2 and one pushed message. Push keys start with '-', which sorts before
        // "user1", so the first child is the message.
        assertEquals(3, k.getChildrenCount());
        return k.getChildren().iterator().next();
    }

    @Test
    public void sendsToTheOtherUserAndListsMessagesOnly() {
        DataSnapshot m = chat(UID, "uid-luis", "Luis", "tok-luis");
        // FCM maps only the peer's token to true; the sender's "tok-ana" is never included.
        assertEquals("Hola|Ana|uid-ana|{tok-luis=true}", m.child("messageText").getValue() + "|"
                + m.child("messageUser").getValue() + "|" + m.child("creator_uid").getValue() + "|" + m.child("FCM").getValue());
        assertTrue(m.hasChild("messageTime"));
    }

    @Test
    public void otherUserIsUser1WhenSignedInAsUser2() {
        // Signed in as user2, the peer and the token come from user1.
        assertEquals("{tok-luis=true}", String.valueOf(chat("uid-luis", UID, "Luis", "tok-luis").child("FCM").getValue()));
    }

    @Test
    public void sendsWhenThePeerHasNoTokenAndHearsNothingOnceLeft() {
        // With no peer token the FCM field is left out, but the message is still sent.
        assertFalse(chat(UID, "uid-luis", "Luis", null).hasChild("FCM"));
        controller.pause().stop().destroy();
        db.child("PERSONAL CHATS/k").push().setValue(new ChatMessage("Adios", "Luis", null, "uid-luis"));
        idle();
        // The destroyed screen stops listening, so Luis's later message is not listed.
        assertEquals(1, list.getAdapter().getItemCount());
    }
}
