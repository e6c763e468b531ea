package com.brinoto.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.brinoto.FrixTest;
import com.brinoto.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

public class ArticleActivityTest extends FrixTest {
    private static final String URL = "https://www.geekstore.example/home/blogeek/un-post/";
    /**
     * The article's key is the URL's String.hashCode as text; ArticleActivity must derive it the
     * same way.
     */
    private final String key = String.valueOf(URL.hashCode());
    private ArticleActivity activity;

    private ArticleActivity open(String topic) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ArticleActivity.class).putExtra("URL", URL);
        activity = Robolectric.buildActivity(ArticleActivity.class, topic == null ? intent : intent.putExtra("TOPIC", topic))
                .setup().get();
        idle();
        return activity;
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private String shown(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private Object stored(String child) {
        return read("BLOGS/" + key + "/" + child).getValue();
    }

    /** Likers, don't-likers and counter as stored, then the count shown. */
    private String state() {
        // E.g. "[NON NULL, uid-ana] [NON NULL] 1 1".
        return stored("likers") + " " + stored("dontlikers") + " " + stored("likes") + " " + shown(R.id.article_likes);
    }

    @Test
    public void readLikeShareAndOpenComments() {
        open("SAGAS");
        assertEquals("Sagas", activity.getSupportActionBar().getTitle());
        assertEquals(URL, shadowOf((WebView) activity.findViewById(R.id.article_webview)).getLastLoadedUrl());
        // Opening an unseen article stores both lists with only "NON NULL" and a counter of 0.
        assertEquals("[NON NULL] [NON NULL] 0 0", state());

        tap(R.id.article_like);
        assertEquals("[NON NULL, uid-ana] [NON NULL] 1 1", state());
        // A second like by the same user changes nothing.
        tap(R.id.article_like);
        assertEquals("[NON NULL, uid-ana] [NON NULL] 1 1", state());
        // Switching moves the uid across, and the counter changes by one: 1 becomes 0.
        tap(R.id.article_dontlike);
        assertEquals("[NON NULL] [NON NULL, uid-ana] 0 0", state());
        // a double tap counts once
        activity.findViewById(R.id.article_like).performClick();
        tap(R.id.article_like);
        assertEquals("[NON NULL, uid-ana] [NON NULL] 1 1", state());

        tap(R.id.article_share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(URL));

        tap(R.id.article_comment);
        Intent comments = shadowOf(activity).getNextStartedActivity();
        assertEquals(CommentBlogActivity.class.getName(), comments.getComponent().getClassName());
        assertEquals(key, comments.getStringExtra("KEY"));
        assertEquals("SAGAS", comments.getStringExtra("TITLE"));

        // The shown comment count is the number of children under comments, here 2.
        db.child("BLOGS/" + key + "/comments/a/message").setValue("Uno");
        db.child("BLOGS/" + key + "/comments/b/message").setValue("Dos");
        open(null);
        // Without TOPIC the title falls back to "Articulo".
        assertEquals("Articulo", activity.getSupportActionBar().getTitle());
        assertEquals("2", shown(R.id.article_commentnumber));
    }

    @Test
    public void likeBookkeepingAndCounter() {
        // Ana doesn't like it, Bob likes it, and no counter is stored yet: it counts as 0.
        db.child("BLOGS/" + key + "/likers").setValue(Arrays.asList("NON NULL", "uid-bob"));
        db.child("BLOGS/" + key + "/dontlikers").setValue(Arrays.asList("NON NULL", UID));
        open("ANIME");
        assertEquals("Anime", activity.getSupportActionBar().getTitle());
        tap(R.id.article_like);
        // The missing counter counts as 0. Moving from don't-like to like adds one, giving 1, not
        // two.
        assertEquals("[NON NULL, uid-bob, uid-ana] [NON NULL] 1 1", state());
        tap(R.id.article_dontlike);
        assertEquals("[NON NULL, uid-bob] [NON NULL, uid-ana] 0 0", state());
        tap(R.id.article_dontlike);
        assertEquals("[NON NULL, uid-bob] [NON NULL, uid-ana] 0 0", state());

        // A stored counter is shown on opening; a first don't-like on a missing counter gives -1.
        db.child("BLOGS/" + key + "/likes").setValue(5);
        // Only the don't-likers are reset, so Ana can don't-like once more below.
        db.child("BLOGS/" + key + "/dontlikers").setValue(Arrays.asList("NON NULL"));
        open("VIDEOGAMES");
        assertEquals("Videojuegos 5", activity.getSupportActionBar().getTitle() + " " + shown(R.id.article_likes));
        // The counter is removed after opening, so the tap works from the stored value (none,
        // counted as 0) rather than the 5 shown, giving -1.
        db.child("BLOGS/" + key + "/likes").setValue(null);
        tap(R.id.article_dontlike);
        assertEquals("[NON NULL, uid-bob] [NON NULL, uid-ana] -1 -1", state());
    }
}
