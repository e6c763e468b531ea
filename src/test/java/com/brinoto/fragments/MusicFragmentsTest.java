package com.brinoto.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.brinoto.FrixTest;
import com.brinoto.R;
import com.brinoto.activities.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class MusicFragmentsTest extends FrixTest {
    static final String M = "http://music-server.example/home/music/";
    ViewPager pager;
    View v;
    final List<ShadowMediaPlayer> players = new ArrayList<>();

    /** Players refuse a call their state does not allow, as a device's do. */
    @Before
    public void strictPlayers() {
        // Records every player in creation order, so players.get(0) is the first one created.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            // Any call made in a state the player does not allow fails the test.
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
            players.add(shadow);
        });
    }

    /** Opens the Música tab of a section. */
    void open(int section) {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NavigationView) a.findViewById(R.id.main_nav)).getMenu().performIdentifierAction(section, 0);
        idle();
        pager = a.findViewById(R.id.main_pager);
        pager.setCurrentItem(4);
        idle();
        v = ((FragmentPagerAdapter) pager.getAdapter()).getItem(4).getView();
    }

    /** Picks a category and returns the titles it lists. */
    List<String> pick(int category) {
        ((Spinner) v.findViewById(R.id.musictab_type)).setSelection(category);
        idle();
        return listed();
    }

    /** The titles the list shows. */
    List<String> listed() {
        Adapter adapter = ((ListView) v.findViewById(R.id.musictab_list)).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) titles.add((String) adapter.getItem(i));
        return titles;
    }

    static void media(String url) {
        // 600000 ms of track (ten minutes) with no preparation delay, so playback starts on the
        // next idle. A source without registered info is not accepted by the shadow player.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(null, Uri.parse(url)), new ShadowMediaPlayer.MediaInfo(600000, 0));
    }

    String text(int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    void click(int id) {
        v.findViewById(id).performClick();
        idle();
    }

    /** Plays a title, then checks the progress and pause / resume. */
    void playAndPause(List<String> titles, String title, String url) {
        play(titles, title, url);
        // 3 s of play shows 0:03; 5 s paused leaves it at 0:03; 2 s more after resuming gives
        // 0:05.
        idleFor(3000);
        assertEquals("0:03", text(R.id.music_song_progress));
        click(R.id.music_pause);
        idleFor(5000);
        assertEquals("0:03", text(R.id.music_song_progress));
        click(R.id.music_play);
        idleFor(2000);
        assertEquals("0:05", text(R.id.music_song_progress));
    }

    /** Taps a title, which must stream url. */
    void play(List<String> titles, String title, String url) {
        media(url);
        ((ListView) v.findViewById(R.id.musictab_list)).performItemClick(null, titles.indexOf(title), 0);
        idle();
        assertEquals(title, text(R.id.music_songname));
    }

    /** Registers every title of the fixed category; random must play one of them. */
    void random(List<String> fixed, String base) {
        // Spaces become %20 and "#" becomes %23, as in the URLs the list plays; every title is
        // registered because random may pick any of them.
        for (String t : fixed) media((base + t + ".mp3").replace(" ", "%20").replace("#", "%23"));
        click(R.id.music_random);
        assertTrue(fixed.contains(text(R.id.music_songname)));
    }

    /** Progress no longer moves: playback stopped. */
    void assertStopped() {
        String at = text(R.id.music_song_progress);
        idleFor(3000);
        assertEquals(at, text(R.id.music_song_progress));
    }

    @Test
    public void animeMusicPlaysByCategoryPausesResumesRandomAndStops() {
        open(R.id.nav_anime);
        click(R.id.music_random);
        // Random before any category is picked plays nothing.
        assertEquals("", text(R.id.music_songname));
        List<String> relax = pick(0);
        assertEquals(4, relax.size());
        assertTrue(relax.contains("Megumeru"));
        playAndPause(relax, "After Story -ED-Full", M + "Manga/relax/After%20Story%20-ED-Full.mp3");

        // paused, then stopped by a category switch: play has nothing to resume
        click(R.id.music_pause);
        List<String> spanish = pick(1);
        click(R.id.music_play);
        assertStopped();
        assertEquals(41, spanish.size());
        assertTrue(spanish.contains("Slam Dunk - Kim"));
        List<String> animated = pick(2);
        assertEquals(11, animated.size());
        assertTrue(animated.contains("Papermoon"));
        random(spanish, M + "Manga/en_español/");
        assertEquals(animated, listed());
        idleFor(2000);
        assertEquals("0:02", text(R.id.music_song_progress));
        // The first player has been released, not just stopped.
        assertEquals(State.END, players.get(0).getState());

        // Leaving the Música tab stops playback.
        pager.setCurrentItem(3);
        idle();
        assertStopped();
    }

    @Test
    public void videoGameMusicPlaysByCategoryPausesResumesRandomAndStops() {
        open(R.id.nav_videogames);
        click(R.id.music_random);
        assertEquals("", text(R.id.music_songname));
        List<String> relax = pick(0);
        assertEquals(14, relax.size());
        assertTrue(relax.contains("Dearly Beloved"));
        playAndPause(relax, "Brian Tyler - Far Cry 3", M + "Videojuegos/relax/Brian%20Tyler%20-%20Far%20Cry%203.mp3");

        List<String> animated = pick(1);
        assertStopped();
        assertEquals(18, animated.size());
        assertTrue(animated.contains("One Winged Angel"));
        // "#" is part of a title's path; a second tap before the first track loads plays the second
        String medieval = "Christophe H&#233;ral - Medieval Theme";
        play(animated, medieval, M + "Videojuegos/animadas/Christophe%20H&%23233;ral%20-%20Medieval%20Theme.mp3");
        String angel = M + "Videojuegos/animadas/One%20Winged%20Angel.mp3";
        media(angel);
        ((ListView) v.findViewById(R.id.musictab_list)).performItemClick(null, animated.indexOf(medieval), 0);
        play(animated, "One Winged Angel", angel);
        // Only the newest player is left started; the one before it has ended.
        assertEquals(State.END, players.get(players.size() - 2).getState());
        assertEquals(State.STARTED, players.get(players.size() - 1).getState());

        pick(0);
        // Random still draws from the animated titles after relax is picked.
        random(animated, M + "Videojuegos/animadas/");
        idleFor(2000);
        assertEquals("0:02", text(R.id.music_song_progress));
        // the list still shows the category picked, and its last row plays the title it shows
        List<String> shown = listed();
        String last = shown.get(shown.size() - 1);
        // Only spaces are escaped, so this relies on the last relax title having no "#".
        play(shown, last, (M + "Videojuegos/relax/" + last + ".mp3").replace(" ", "%20"));

        pager.setCurrentItem(3);
        idle();
        assertStopped();
    }

    @Test
    public void leavingTheSectionStopsTheMusic() {
        open(R.id.nav_anime);
        play(pick(0), "Megumeru", M + "Manga/relax/Megumeru.mp3");
        idleFor(2000);
        assertEquals("0:02", text(R.id.music_song_progress));
        ((NavigationView) pager.getRootView().findViewById(R.id.main_nav)).getMenu().performIdentifierAction(R.id.nav_store, 0);
        idle();
        assertStopped();
        assertEquals(State.END, players.get(0).getState());
        // nor does its progress keep running
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void timerShowsHoursOnlyAboveZeroAndTwoDigitSeconds() {
        // 3725000 ms is 1 h 2 min 5 s, giving "1:2:05" with minutes unpadded. 65999 truncates to
        // 1:05, 600000 is 10:00, and 999 is 0:00.
        String[] want = {"1:2:05", "1:05", "10:00", "0:00"};
        long[] ms = {3725000, 65999, 600000, 999};
        for (int i = 0; i < ms.length; i++) {
            assertEquals(want[i], new AnimeMusicFragment().milliSecondsToTimer(ms[i]));
            assertEquals(want[i], new VideoGameMusicFragment().milliSecondsToTimer(ms[i]));
        }
    }
}
