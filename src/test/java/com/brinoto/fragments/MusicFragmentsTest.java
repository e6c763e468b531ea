package com.brinoto.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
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

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

public class MusicFragmentsTest extends FrixTest {
    static final String M = "http://music-server.example/home/music/";
    ViewPager pager;
    View v;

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
        Adapter adapter = ((ListView) v.findViewById(R.id.musictab_list)).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) titles.add((String) adapter.getItem(i));
        return titles;
    }

    static void media(String url) {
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
        for (String t : fixed) media((base + t + ".mp3").replace(" ", "%20"));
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
        assertEquals("", text(R.id.music_songname));
        List<String> relax = pick(0);
        assertEquals(4, relax.size());
        assertTrue(relax.contains("Megumeru"));
        playAndPause(relax, "After Story -ED-Full", M + "Manga/relax/After%20Story%20-ED-Full.mp3");

        List<String> spanish = pick(1);
        assertStopped();
        assertEquals(41, spanish.size());
        assertTrue(spanish.contains("Slam Dunk - Kim"));
        List<String> animated = pick(2);
        assertEquals(11, animated.size());
        assertTrue(animated.contains("Papermoon"));
        random(spanish, M + "Manga/en_español/");
        idleFor(2000);
        assertEquals("0:02", text(R.id.music_song_progress));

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
        pick(0);
        random(animated, M + "Videojuegos/animadas/");
        idleFor(2000);
        assertEquals("0:02", text(R.id.music_song_progress));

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
    }

    @Test
    public void timerShowsHoursOnlyAboveZeroAndTwoDigitSeconds() {
        String[] want = {"1:2:05", "1:05", "10:00", "0:00"};
        long[] ms = {3725000, 65999, 600000, 999};
        for (int i = 0; i < ms.length; i++) {
            assertEquals(want[i], new AnimeMusicFragment().milliSecondsToTimer(ms[i]));
            assertEquals(want[i], new VideoGameMusicFragment().milliSecondsToTimer(ms[i]));
        }
    }
}
