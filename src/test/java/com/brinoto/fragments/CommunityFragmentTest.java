package com.brinoto.fragments;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.brinoto.FrixTest;
import com.brinoto.R;
import com.brinoto.activities.AddPostActivity;
import com.brinoto.activities.MainActivity;
import com.google.firebase.database.DatabaseReference;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class CommunityFragmentTest extends FrixTest {

    /** Seeds a post as AddPostActivity writes it; returns its key. */
    public static String post(DatabaseReference db, String title, String category, int likes, String uid) {
        // push() keys sort by creation time, so a post seeded later counts as newer.
        DatabaseReference ref = db.child("POSTS").push();
        Map<String, Object> p = new HashMap<>();
        p.put("title", title);
        p.put("category", category);
        p.put("likes", likes);
        p.put("key", ref.getKey());
        // The creator name is "Ana" only for the signed-in UID; any other uid is credited to
        // "Luis".
        p.put("creator", uid.equals(UID) ? "Ana" : "Luis");
        p.put("creator_uid", uid);
        // Both lists get the one-entry placeholder list that the other seeded posts here also use.
        p.put("likers", Arrays.asList("NON NULL"));
        p.put("dontlikers", Arrays.asList("NON NULL"));
        ref.setValue(p);
        return ref.getKey();
    }

    /** Opens MainActivity on a drawer section and tab. */
    public static MainActivity open(int section, int tab) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        ((NavigationView) activity.findViewById(R.id.main_nav)).getMenu().performIdentifierAction(section, 0);
        idle();
        ((ViewPager) activity.findViewById(R.id.main_pager)).setCurrentItem(tab);
        idle();
        return activity;
    }

    private static MenuItem popular(Activity activity) {
        return ((Toolbar) activity.findViewById(R.id.main_toolbar)).getMenu().findItem(R.id.menu_featured);
    }

    @Test
    public void listsCategoryNewestFirstOrMostLikedAndSwitchesCategory() {
        // Thirty-one Comics posts: c0 is oldest with 30 likes, and c30 is newest with 0. The list
        // holds 30, so c0 is left out of both orders.
        for (int i = 0; i <= 30; i++) post(db, "c" + i, "Comics", 30 - i, "uid-luis");
        post(db, "v", "Videojuegos", 0, "uid-luis");
        MainActivity activity = open(R.id.nav_community, 0);
        RecyclerView list = activity.findViewById(R.id.community_list);
        assertEquals("Comics", activity.getSupportActionBar().getTitle());
        // 30 of the 31 Comics posts; the Videojuegos post and the oldest Comics post are not
        // counted.
        assertEquals(30, list.getAdapter().getItemCount());
        String rows = rows(list, R.id.post_title);
        assertTrue(rows, rows.startsWith("c30 c29 ") && rows.endsWith(" c2 c1"));

        activity.findViewById(R.id.community_add).performClick();
        assertEquals(AddPostActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        assertTrue(popular(activity).isVisible());
        ((Toolbar) activity.findViewById(R.id.main_toolbar)).getMenu().performIdentifierAction(R.id.menu_featured, 0);
        idle();
        rows = rows(list, R.id.post_title);
        // The same 30 posts, most liked first: c1 has 29 likes and c30 has none.
        assertTrue(rows, rows.startsWith("c1 c2 c3 ") && rows.endsWith(" c30"));

        Spinner query = activity.findViewById(R.id.community_query);
        query.setSelection(3);
        idle();
        assertEquals("Videojuegos", activity.getSupportActionBar().getTitle());
        // A Comics post arriving while Videojuegos is picked must not enter the list.
        post(db, "late", "Comics", 99, "uid-luis");
        idle();
        assertEquals(1, list.getChildCount());
        assertEquals("v", ((TextView) list.getChildAt(0).findViewById(R.id.post_title)).getText().toString());
        // No seeded post belongs to position 4, so the list empties.
        query.setSelection(4);
        idle();
        assertEquals(0, list.getChildCount());
    }

    @Test
    public void topicShowsOnlyItsCategoryWithoutChoosers() {
        post(db, "naruto", "Anime y manga", 0, "uid-luis");
        post(db, "batman", "Comics", 0, "uid-luis");
        MainActivity activity = open(R.id.nav_anime, 3);
        RecyclerView list = activity.findViewById(R.id.community_list);
        assertEquals("naruto", rows(list, R.id.post_title));
        assertEquals(View.GONE, activity.findViewById(R.id.community_query).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.community_add).getVisibility());
        assertFalse(popular(activity).isVisible());
        assertEquals("Anime", activity.getSupportActionBar().getTitle());

        // a list left hears no more
        ((NavigationView) activity.findViewById(R.id.main_nav)).getMenu().performIdentifierAction(R.id.nav_store, 0);
        idle();
        post(db, "goku", "Anime y manga", 0, "uid-luis");
        idle();
        assertEquals(1, list.getAdapter().getItemCount());
    }

    /** Lays the list out at full height and gives its rows' text (by view id), top row first. */
    public static String rows(RecyclerView list, int id) {
        // Width is exactly 1000 and height is unspecified (spec 0), so the list measures to its
        // full content and lays out every row, not just a screenful.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), 0);
        list.layout(0, 0, 1000, list.getMeasuredHeight());
        StringBuilder text = new StringBuilder();
        // Visits the distinct row tops in ascending order; nextTop gives MAX_VALUE once no row
        // lies lower. Starting at -1 lets a row at top 0 count.
        for (int y = -1; (y = nextTop(list, y)) != Integer.MAX_VALUE; ) {
            for (int i = 0; i < list.getChildCount(); i++) {
                // Rows sharing a top are appended in child order.
                if (list.getChildAt(i).getTop() == y) text.append(((TextView) list.getChildAt(i).findViewById(id)).getText()).append(' ');
            }
        }
        return text.toString().trim();
    }

    /** Lays the list out and gives the row whose view of that id shows the text. */
    public static View row(RecyclerView list, int id, String text) {
        // Called only for its layout, so every row exists as a child.
        rows(list, id);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(id)).getText().toString().equals(text)) return row;
        }
        // Null when no laid-out row shows the text.
        return null;
    }

    /**
     * The smallest child top strictly greater than after, or Integer.MAX_VALUE when there is none.
     */
    private static int nextTop(ViewGroup list, int after) {
        int top = Integer.MAX_VALUE;
        for (int i = 0; i < list.getChildCount(); i++) {
            int t = list.getChildAt(i).getTop();
            if (t > after && t < top) top = t;
        }
        return top;
    }

    /** The text of the newest snackbar shown in the activity, or null. */
    public static String snack(View view) {
        String text = null;
        if (view.getId() == android.support.design.R.id.snackbar_text) text = ((TextView) view).getText().toString();
        // Depth first; a later match replaces an earlier one, so the last snackbar text in child
        // order wins.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String child = snack(((ViewGroup) view).getChildAt(i));
            if (child != null) text = child;
        }
        return text;
    }
}
