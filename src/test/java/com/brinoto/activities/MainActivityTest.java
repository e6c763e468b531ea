package com.brinoto.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.brinoto.FrixTest;
import com.brinoto.R;
import com.brinoto.fragments.AnimeMusicFragment;
import com.brinoto.fragments.ArticlesFragment;
import com.brinoto.fragments.CommunityFragment;
import com.brinoto.fragments.NewsFragment;
import com.brinoto.fragments.PersonalChatFragment;
import com.brinoto.fragments.StoreFragment;
import com.brinoto.fragments.UserSettingsFragment;
import com.brinoto.fragments.VideoGameMusicFragment;
import com.brinoto.fragments.VideosFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends FrixTest {

    private MainActivity activity;

    /** Opens a drawer section and describes its tabs as "title=Fragment(argument)". */
    private String open(int item) {
        NavigationView navigation = activity.findViewById(R.id.main_nav);
        // Drives the drawer item's handler the same way a tap on it would.
        navigation.getMenu().performIdentifierAction(item, 0);
        idle();
        ViewPager pager = activity.findViewById(R.id.main_pager);
        FragmentPagerAdapter adapter = (FragmentPagerAdapter) pager.getAdapter();
        StringBuilder tabs = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            Fragment screen = adapter.getItem(i);
            // Only the first bundle key's value is shown. A fragment with no arguments gets "".
            String argument = screen.getArguments() == null || screen.getArguments().isEmpty() ? ""
                    : String.valueOf(screen.getArguments().get(screen.getArguments().keySet().iterator().next()));
            tabs.append(adapter.getPageTitle(i)).append('=').append(screen.getClass().getSimpleName())
                    .append('(').append(argument).append(") ");
        }
        // The first fragment held by the manager must be resumed with a view, so the section is
        // really displayed, not only built.
        Fragment shown = activity.getSupportFragmentManager().getFragments().get(0);
        assertTrue(shown.isResumed() && shown.getView() != null);
        return activity.getSupportActionBar().getTitle() + ": " + tabs.toString().trim();
    }

    @Test
    public void startsSignedInAndEverySectionShowsItsScreens() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // Starting signed in writes the user's name, notifications switched on and an FCM token.
        assertEquals("Ana", read("USERS/" + UID + "/NAME").getValue());
        assertEquals(true, read("USERS/" + UID + "/NOTIFICATIONS").getValue());
        assertNotNull(read("USERS/" + UID + "/FCM").getValue(String.class));

        // Community tabs take the display name ("Anime"), while the blog tabs take the upper-case
        // topic key ("ANIME").
        assertEquals("Anime: Noticias=NewsFragment(ANIME) Artículos=ArticlesFragment(ANIME) Videos=VideosFragment(ANIME)"
                + " Comunidad=CommunityFragment(Anime) Música=AnimeMusicFragment()", open(R.id.nav_anime));
        assertEquals("Videojuegos: Noticias=NewsFragment(VIDEOGAMES) Artículos=ArticlesFragment(VIDEOGAMES)"
                + " Videos=VideosFragment(VIDEOGAMES) Comunidad=CommunityFragment(Videojuegos)"
                + " Música=VideoGameMusicFragment()", open(R.id.nav_videogames));
        // Sagas has no community or music tab.
        assertEquals("Sagas: Noticias=NewsFragment(SAGAS) Artículos=ArticlesFragment(SAGAS) Videos=VideosFragment(SAGAS)",
                open(R.id.nav_sagas));
        assertEquals("Comics: Noticias=NewsFragment(COMICS) Artículos=ArticlesFragment(COMICS) Videos=VideosFragment(COMICS)"
                + " Comunidad=CommunityFragment(Comics)", open(R.id.nav_comics));
        // Only the tab list is checked for this section, not the bar title.
        assertTrue(open(R.id.nav_community).endsWith(": Comunidad=CommunityFragment()"));
        assertEquals("Chat: Chat=ChatRoomsFragment()", open(R.id.nav_chat));
        assertEquals("Mensajes: Mensajes=PersonalChatFragment()", open(R.id.nav_messages));
        assertEquals("Tienda: Nacional=StoreFragment(NATIONAL) Internacional=StoreFragment(INTERNATIONAL)",
                open(R.id.nav_store));
        assertEquals("Ajustes: Ajustes=UserSettingsFragment()", open(R.id.nav_settings));
    }
}
