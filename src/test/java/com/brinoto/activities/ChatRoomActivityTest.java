package com.brinoto.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ListFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brinoto.FrixTest;
import com.brinoto.R;
import com.brinoto.models.ChatMessage;
import com.google.firebase.database.DataSnapshot;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ChatRoomActivityTest extends FrixTest {
    public static View row(RecyclerView list, int i) {
        // Measuring and laying out make the RecyclerView create view holders; 1000 by 5000 is
        // large enough for every row here.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 5000);
        idle();
        // The holder is null if the row was not laid out, so this throws for a position off
        // screen.
        return list.findViewHolderForAdapterPosition(i).itemView;
    }

    static String texts(View v, int... ids) {
        StringBuilder s = new StringBuilder();
        for (int id : ids) s.append(((TextView) v.findViewById(id)).getText()).append('|');
        return s.toString();
    }

    DataSnapshot last(String path) {
        DataSnapshot c = null;
        for (DataSnapshot d : read(path).getChildren()) c = d;
        return c;
    }

    @Test
    public void roomFromChatSectionSendsWaitsAndOpensPersonalChat() {
        db.child("USERS/uid-ana/PROFILE_PIC").setValue("file:///pic.png");
        // The asserts below rely on this message being row 0 and Ana's message row 1.
        db.child("CHAT/Anime y manga/-0").setValue(new ChatMessage("Hola", "Luis", null, "uid-luis"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        ((NavigationView) main.findViewById(R.id.main_nav)).getMenu().performIdentifierAction(R.id.nav_chat, 0);
        idle();
        ListView rooms = ((ListFragment) main.getSupportFragmentManager().getFragments().get(0)).getListView();
        // Position 2 of the room list is "Anime y manga".
        rooms.performItemClick(null, 2, 2);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatRoomActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Anime y manga", intent.getStringExtra("CHATROOM"));

        ActivityController<ChatRoomActivity> controller = Robolectric.buildActivity(ChatRoomActivity.class, intent).setup();
        ChatRoomActivity room = controller.get();
        idle();
        EditText input = room.findViewById(R.id.chatroom_input);
        View send = room.findViewById(R.id.chatroom_send);
        // Taken before sending, so the stored messageTime must lie between t0 and now.
        long t0 = new Date().getTime();
        input.setText("Buenas");
        send.performClick();
        idle();
        // The input is emptied after a send.
        assertEquals("", input.getText().toString());
        DataSnapshot m = last("CHAT/Anime y manga");
        long time = m.child("messageTime").getValue(Long.class);
        assertTrue(time >= t0 && time <= new Date().getTime());
        assertEquals("Buenas|Ana|file:///pic.png|uid-ana|", m.child("messageText").getValue() + "|"
                + m.child("messageUser").getValue() + "|" + m.child("profilePic").getValue() + "|"
                + m.child("creator_uid").getValue() + "|");
        RecyclerView list = room.findViewById(R.id.chatroom_list);
        // The row shows the send day of messageTime as dd-MM-yyyy.
        assertEquals("Ana|Buenas|" + new SimpleDateFormat("dd-MM-yyyy").format(new Date(time)) + "|",
                texts(row(list, 1), R.id.chatmessage_user, R.id.chatmessage_text, R.id.chatmessage_time));

        // a second send within 10 s is refused with the wait message, then allowed
        input.setText("Otra");
        send.performClick();
        idle();
        assertEquals("Tienes que esperar 10 segundos para enviar otro mensaje|",
                texts(room.getWindow().getDecorView(), android.support.design.R.id.snackbar_text));
        // The refused message was not stored: only Luis's and the first one remain.
        assertEquals(2, read("CHAT/Anime y manga").getChildrenCount());
        // Advancing the main looper clock by 10 000 ms lets the next send through.
        idleFor(10000);
        send.performClick();
        idle();
        assertEquals("Otra", last("CHAT/Anime y manga").child("messageText").getValue());

        // tapping one's own name does nothing; another sender's opens a new personal chat
        row(list, 1).findViewById(R.id.chatmessage_user).performClick();
        idle();
        assertNull(shadowOf(room).getNextStartedActivity());
        row(list, 0).findViewById(R.id.chatmessage_user).performClick();
        idle();
        Intent chat = shadowOf(room).getNextStartedActivity();
        assertEquals(PersonalChatActivity.class.getName(), chat.getComponent().getClassName());
        String key = chat.getStringExtra("key");
        // Exactly one personal chat, with the user who tapped as user1.
        assertEquals(1, read("PERSONAL CHATS").getChildrenCount());
        assertEquals("uid-ana|uid-luis", read("PERSONAL CHATS/" + key + "/user1").getValue() + "|"
                + read("PERSONAL CHATS/" + key + "/user2").getValue());
        for (String uid : new String[]{UID, "uid-luis"}) {
            assertEquals(1, read("USERS/" + uid + "/CONVERSATIONS").getChildrenCount());
            assertEquals(key, last("USERS/" + uid + "/CONVERSATIONS").child("key").getValue());
        }

        // a room left hears no more
        controller.pause().stop().destroy();
        // After destroy the room listens no more, so the list keeps its three messages.
        db.child("CHAT/Anime y manga").push().setValue(new ChatMessage("Adios", "Luis", null, "uid-luis"));
        idle();
        assertEquals(3, list.getAdapter().getItemCount());
    }
}
