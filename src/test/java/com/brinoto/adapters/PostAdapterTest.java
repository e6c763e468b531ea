package com.brinoto.adapters;

import static com.brinoto.fragments.CommunityFragmentTest.open;
import static com.brinoto.fragments.CommunityFragmentTest.post;
import static com.brinoto.fragments.CommunityFragmentTest.row;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.brinoto.FrixTest;
import com.brinoto.R;
import com.brinoto.activities.CommentsCommunityActivity;
import com.brinoto.activities.MainActivity;
import com.brinoto.activities.PersonalChatActivity;
import com.google.firebase.database.DataSnapshot;

import org.junit.Test;

public class PostAdapterTest extends FrixTest {

    private RecyclerView list;

    /**
     * The row whose post title equals the given title.
     */
    private View at(String title) {
        return row(list, R.id.post_title, title);
    }

    private String text(String title, int id) {
        return ((TextView) at(title).findViewById(id)).getText().toString();
    }

    private void tap(String title, int id) {
        at(title).findViewById(id).performClick();
        idle();
    }

    /**
     * Reads as "likes likers dontlikers", e.g. "3 [NON NULL, uid-ana][NON NULL]".
     */
    private String likes(String key) {
        return read("POSTS/" + key + "/likes").getValue() + " " + read("POSTS/" + key + "/likers").getValue()
                + read("POSTS/" + key + "/dontlikers").getValue();
    }

    @Test
    public void rowsShowPostsAndActOnThem() {
        String luis = post(db, "Goku", "Comics", 2, "uid-luis");
        db.child("POSTS/" + luis + "/files/image").setValue("file:///tmp/goku.jpg");
        db.child("POSTS/" + luis + "/files/video").setValue("file:///tmp/goku.mp4");
        db.child("POSTS/" + luis + "/comments/a/message").setValue("uno");
        db.child("POSTS/" + luis + "/comments/b/message").setValue("dos");
        String own = post(db, "Mio", "Comics", 0, UID);
        MainActivity activity = open(R.id.nav_community, 0);
        list = activity.findViewById(R.id.community_list);
        // The first lookup binds the rows; idling afterwards lets the work started by binding
        // finish before the checks.
        at("Goku");
        idle();

        assertEquals("Creado por Luis", text("Goku", R.id.post_creator));
        assertEquals("2", text("Goku", R.id.post_likes));
        // The comment count is the number of children under comments: 2 here, 0 for a post without
        // any.
        assertEquals("2", text("Goku", R.id.post_commentnumber));
        // The image view gets a tag only when the post has an image file; the video view is shown
        // only when it has a video.
        assertNotNull(at("Goku").findViewById(R.id.post_image).getTag());
        assertEquals(View.VISIBLE, at("Goku").findViewById(R.id.post_video).getVisibility());
        assertEquals("0", text("Mio", R.id.post_commentnumber));
        assertNull(at("Mio").findViewById(R.id.post_image).getTag());
        assertEquals(View.GONE, at("Mio").findViewById(R.id.post_video).getVisibility());

        tap("Goku", R.id.post_like);
        // Like appends the user and takes the count from 2 to 3. Dontlike then moves the user
        // across and takes it back to 2.
        assertEquals("3 [NON NULL, uid-ana][NON NULL]", likes(luis));
        assertEquals("3", text("Goku", R.id.post_likes));
        tap("Goku", R.id.post_dontlike);
        assertEquals("2 [NON NULL][NON NULL, uid-ana]", likes(luis));
        assertEquals("2", text("Goku", R.id.post_likes));

        tap("Goku", R.id.post_share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Goku\n"));
        tap("Goku", R.id.post_comment);
        Intent comments = shadowOf(activity).getNextStartedActivity();
        assertEquals(CommentsCommunityActivity.class.getName(), comments.getComponent().getClassName());
        assertEquals(luis + " Goku", comments.getStringExtra("KEY") + " " + comments.getStringExtra("TITLE"));

        // Tapping another user's name creates one PERSONAL CHATS entry: the tapper as user1 and
        // the creator as user2. It stores that key in both users' CONVERSATIONS and opens the
        // chat.
        tap("Goku", R.id.post_creator);
        DataSnapshot chat = read("PERSONAL CHATS").getChildren().iterator().next();
        assertEquals("{user1=uid-ana, user2=uid-luis}", chat.getValue().toString());
        for (String user : new String[]{UID, "uid-luis"}) {
            assertEquals(chat.getKey(), read("USERS/" + user + "/CONVERSATIONS").getChildren().iterator().next().child("key").getValue());
        }
        Intent talk = shadowOf(activity).getNextStartedActivity();
        assertEquals(PersonalChatActivity.class.getName(), talk.getComponent().getClassName());
        assertEquals(chat.getKey(), talk.getStringExtra("key"));
        // The creator of the user's own post opens nothing and creates no second chat.
        tap("Mio", R.id.post_creator);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(1, read("PERSONAL CHATS").getChildrenCount());
    }

    @Test
    public void aReusedRowShowsOnlyItsOwnPost() {
        String goku = post(db, "Goku", "Comics", 1, "uid-luis");
        // Index 1 places the user right after the "NON NULL" entry at 0, so Goku starts out liked.
        db.child("POSTS/" + goku + "/likers/1").setValue(UID);
        db.child("POSTS/" + goku + "/files/image").setValue("file:///tmp/goku.jpg");
        String mario = post(db, "Mario", "Videojuegos", 0, "uid-luis");
        db.child("POSTS/" + mario + "/files/video").setValue("file:///tmp/mario.mp4");
        MainActivity activity = open(R.id.nav_community, 0);
        list = activity.findViewById(R.id.community_list);
        View row = at("Goku");
        idle();
        ImageView like = row.findViewById(R.id.post_like);
        assertEquals(tint(activity, R.color.like), like.getColorFilter());

        ((Spinner) activity.findViewById(R.id.community_query)).setSelection(3);
        idle();
        assertSame(row, at("Mario"));
        idle();
        assertEquals(tint(activity, R.color.grey), like.getColorFilter());
        ImageView image = row.findViewById(R.id.post_image);
        assertEquals(R.drawable.placeholder_image, shadowOf(image.getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, row.findViewById(R.id.post_video).getVisibility());
    }

    /**
     * The like icon's tint as a SRC_ATOP filter of the colour resource, compared by colour and
     * mode.
     */
    private static PorterDuffColorFilter tint(Context context, int color) {
        return new PorterDuffColorFilter(ContextCompat.getColor(context, color), PorterDuff.Mode.SRC_ATOP);
    }

    @Test
    public void likeAndDontLikeCountOnceAndMoveTheUser() {
        String key = post(db, "Goku", "Comics", 5, "uid-luis");
        // The user starts as a dontliker at 5. Like moves them across for a single step to 6; a
        // second like changes nothing.
        db.child("POSTS/" + key + "/dontlikers/1").setValue(UID);
        list = open(R.id.nav_community, 0).findViewById(R.id.community_list);
        tap("Goku", R.id.post_like);
        assertEquals("6 [NON NULL, uid-ana][NON NULL]", likes(key));
        tap("Goku", R.id.post_like);
        assertEquals("6 [NON NULL, uid-ana][NON NULL]", likes(key));
        tap("Goku", R.id.post_dontlike);
        assertEquals("5 [NON NULL][NON NULL, uid-ana]", likes(key));
        tap("Goku", R.id.post_dontlike);
        assertEquals("5 [NON NULL][NON NULL, uid-ana]", likes(key));
        assertEquals("5", text("Goku", R.id.post_likes));
    }
}
