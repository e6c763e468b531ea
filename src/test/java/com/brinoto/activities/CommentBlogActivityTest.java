package com.brinoto.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.brinoto.FrixTest;
import com.brinoto.R;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class CommentBlogActivityTest extends FrixTest {

    /**
     * Measures and lays the list out at a fixed 1000x5000 size so it binds view holders; without a
     * layout pass findViewHolderForAdapterPosition returns null. The result reads
     * "user|text|time".
     */
    private static String row(RecyclerView list, int position) {
        list.measure(0, 0);
        list.layout(0, 0, 1000, 5000);
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        return ((TextView) row.findViewById(R.id.chatmessage_user)).getText() + "|"
                + ((TextView) row.findViewById(R.id.chatmessage_text)).getText() + "|"
                + ((TextView) row.findViewById(R.id.chatmessage_time)).getText();
    }

    /**
     * Depth-first search for the first TextView carrying the id, or null when none does. The
     * snackbar is added to the window's decor view, not to the activity content, so the search
     * starts there.
     */
    private static TextView find(View view, int id) {
        if (view.getId() == id && view instanceof TextView) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), id);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void listsAndAddsComments() {
        DatabaseReference first = db.child("BLOGS/k1/comments").push();
        first.child("message").setValue("Hola");
        first.child("creator").setValue("Luis");
        first.child("createdAt").setValue(1577880000000L); // 2020-01-01 12:00 UTC
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommentBlogActivity.class)
                .putExtra("KEY", "k1").putExtra("TITLE", "COMICS");
        ActivityController<CommentBlogActivity> controller = Robolectric.buildActivity(CommentBlogActivity.class, intent).setup();
        CommentBlogActivity activity = controller.get();
        idle();
        RecyclerView list = activity.findViewById(R.id.commentsblog_list);
        // The time column shows only the day as dd-MM-yyyy. Noon UTC keeps it at 01-01-2020 in any
        // zone within twelve hours of UTC.
        assertEquals("Luis|Hola|01-01-2020", row(list, 0));

        EditText message = activity.findViewById(R.id.commentsblog_message);
        // Done on an empty field must store nothing, so the count stays at 1.
        message.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        assertEquals(1, read("BLOGS/k1/comments").getChildrenCount());

        // Taken before sending, so the stored createdAt must fall between this and the moment of
        // the check.
        long before = System.currentTimeMillis();
        message.setText("Buen post");
        message.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        DataSnapshot comments = read("BLOGS/k1/comments");
        assertEquals(2, comments.getChildrenCount());
        DataSnapshot added = null;
        // Push keys give no fixed place to the new comment, so it is picked as the child that is
        // not the seeded one.
        for (DataSnapshot comment : comments.getChildren()) if (!first.getKey().equals(comment.getKey())) added = comment;
        assertEquals("Buen post", added.child("message").getValue());
        assertEquals("Ana", added.child("creator").getValue());
        long createdAt = added.child("createdAt").getValue(Long.class);
        assertEquals(true, createdAt >= before && createdAt <= System.currentTimeMillis());
        assertEquals(2, list.getAdapter().getItemCount());
        // The first 13 characters are exactly "Ana|Buen post"; the date after them is today's and
        // is left out.
        assertEquals("Ana|Buen post", row(list, 1).substring(0, 13));
        assertEquals("", message.getText().toString());
        TextView snackbar = find(activity.getWindow().getDecorView(), android.support.design.R.id.snackbar_text);
        assertNotNull(snackbar);
        assertEquals("Comentario agregado correctamente", snackbar.getText().toString());

        // a screen left hears no more
        controller.pause().stop().destroy();
        db.child("BLOGS/k1/comments").push().child("message").setValue("Tres");
        idle();
        // The destroyed screen no longer listens, so the third comment does not reach the adapter.
        assertEquals(2, list.getAdapter().getItemCount());
    }
}
