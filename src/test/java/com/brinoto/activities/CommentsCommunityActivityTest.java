package com.brinoto.activities;

import static com.brinoto.fragments.CommunityFragmentTest.post;
import static com.brinoto.fragments.CommunityFragmentTest.row;
import static com.brinoto.fragments.CommunityFragmentTest.rows;
import static com.brinoto.fragments.CommunityFragmentTest.snack;
import static org.junit.Assert.*;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.brinoto.FrixTest;
import com.brinoto.R;
import com.google.firebase.database.DataSnapshot;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Map;
import java.util.TreeMap;

public class CommentsCommunityActivityTest extends FrixTest {
    private CommentsCommunityActivity activity;
    private String key;

    /**
     * Seeds a post and opens its comment screen with the post's key and title as extras.
     */
    private CommentsCommunityActivity start() {
        key = post(db, "Goku", "Comics", 0, "uid-luis");
        activity = Robolectric.buildActivity(CommentsCommunityActivity.class,
                new Intent().putExtra("KEY", key).putExtra("TITLE", "Goku")).setup().get();
        idle();
        return activity;
    }

    private void send(String text) {
        EditText message = activity.findViewById(R.id.commentscomunnity_message);
        message.setText(text);
        message.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
    }

    /**
     * Clicks the child view of the row whose comment text equals the given message, then lets the
     * work it starts finish.
     */
    private View tap(String message, int id) {
        View view = row((RecyclerView) activity.findViewById(R.id.commentscomunnity_list), R.id.commentmessage_text, message).findViewById(id);
        view.performClick();
        idle();
        return view;
    }

    /**
     * Reads as "likes likers dontlikers", e.g. "1 [NON NULL, uid-ana][NON NULL]".
     */
    private String likes(String comment) {
        DataSnapshot c = read("POSTS/" + key + "/comments/" + comment);
        return c.child("likes").getValue() + " " + c.child("likers").getValue() + c.child("dontlikers").getValue();
    }

    @Test
    public void commentsAreAddedEvery20SecondsLikedRepliedAndEdited() {
        db.child("USERS/" + UID + "/PROFILE_PIC").setValue("http://pic/ana.png");
        start();
        assertEquals("Goku", activity.getSupportActionBar().getTitle());
        send("Hola");
        DataSnapshot comment = read("POSTS/" + key + "/comments").getChildren().iterator().next();
        Map<String, Object> fields = new TreeMap<>((Map<String, Object>) comment.getValue());
        // createdAt is the send time and cannot be predicted, so it is only type-checked and
        // removed. The rest is compared as a key-sorted map.
        assertTrue(fields.remove("createdAt") instanceof Long);
        // Both voter lists start with a "NON NULL" entry at index 0. The Realtime Database stores
        // no empty node, so an empty list would read back as absent.
        assertEquals("{creator=Ana, creator_uid=uid-ana, dontlikers=[NON NULL], key=" + comment.getKey()
                + ", likers=[NON NULL], likes=0, message=Hola, profilePic=http://pic/ana.png}", fields.toString());
        RecyclerView list = activity.findViewById(R.id.commentscomunnity_list);
        assertEquals("Hola", rows(list, R.id.commentmessage_text));

        send("Otra");
        // A second comment inside 20 seconds is refused with a snackbar, and nothing is written.
        assertEquals("Tienes que esperar 20 segundos para enviar otro comentario", snack(activity.getWindow().getDecorView()));
        assertEquals(1, read("POSTS/" + key + "/comments").getChildrenCount());
        // Advancing the clock exactly 20000 ms is enough for the next comment to be accepted.
        idleFor(20000);
        send("Otra");
        assertEquals("Hola Otra", rows(list, R.id.commentmessage_text));

        tap("Hola", R.id.commentmessage_like);
        // Each tap moves the count by one. Here like takes it 0 to 1, and dontlike then moves the
        // user across and takes it back to 0.
        assertEquals("1 [NON NULL, uid-ana][NON NULL]", likes(comment.getKey()));
        assertEquals("1", ((TextView) row(list, R.id.commentmessage_text, "Hola").findViewById(R.id.commentmessage_likes)).getText());
        tap("Hola", R.id.commentmessage_dontlike);
        assertEquals("0 [NON NULL][NON NULL, uid-ana]", likes(comment.getKey()));

        tap("Otra", R.id.commentmessage_reply);
        // Reply fills the input with "@", the comment creator's name and a trailing space.
        assertEquals("@Ana ", ((EditText) activity.findViewById(R.id.commentscomunnity_message)).getText().toString());

        EditText edit = row(list, R.id.commentmessage_text, "Hola").findViewById(R.id.commentmessage_editmessage);
        // Edit reveals the row's inline field; Done rewrites the message under the same comment
        // key.
        tap("Hola", R.id.commentmessage_edit);
        assertEquals(View.VISIBLE, edit.getVisibility());
        edit.setText("Editado");
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        assertEquals("Editado", read("POSTS/" + key + "/comments/" + comment.getKey() + "/message").getValue());
    }

    @Test
    public void commentLikeAndDontLikeCountOnceAndMoveTheUser() {
        start();
        send("Hola");
        String comment = read("POSTS/" + key + "/comments").getChildren().iterator().next().getKey();
        tap("Hola", R.id.commentmessage_dontlike);
        // Worked sequence: 0, then dontlike gives -1, dontlike again stays -1, like gives 0, like
        // again stays 0. A repeated vote on the same side changes nothing.
        assertEquals("-1 [NON NULL][NON NULL, uid-ana]", likes(comment));
        tap("Hola", R.id.commentmessage_dontlike);
        assertEquals("-1 [NON NULL][NON NULL, uid-ana]", likes(comment));
        tap("Hola", R.id.commentmessage_like);
        assertEquals("0 [NON NULL, uid-ana][NON NULL]", likes(comment));
        tap("Hola", R.id.commentmessage_like);
        assertEquals("0 [NON NULL, uid-ana][NON NULL]", likes(comment));
    }
}
