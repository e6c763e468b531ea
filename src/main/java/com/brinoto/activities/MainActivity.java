package com.brinoto.activities;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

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
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.ArrayList;
import java.util.List;

/**
 * The start: a navigation drawer whose sections show the app's screens in tabs.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    private DrawerLayout drawer;
    private TabLayout tabs;
    private ViewPager pager;
    /**
     * Rebuilt as new lists on every section change; the adapter holds these very lists, so they
     * must not be changed after it is set.
     */
    private List<String> titles;
    private List<Fragment> screens;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.main_toolbar);
        setSupportActionBar(toolbar);

        drawer = findViewById(R.id.main_drawer);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.drawer_open, R.string.drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigation = findViewById(R.id.main_nav);
        navigation.setNavigationItemSelectedListener(this);

        tabs = findViewById(R.id.main_tabs);
        pager = findViewById(R.id.main_pager);
        tabs.setupWithViewPager(pager);

        // MyFirebaseMessagingService posts to this channel, which must exist on Android 8 and later
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Creating a channel whose id already exists is allowed, so this can run on every
            // start.
            manager.createNotificationChannel(new NotificationChannel("NON NULL", "Frix", NotificationManager.IMPORTANCE_HIGH));
        }

        // Needs a signed-in user, since setupUser reads the uid at once.
        setupUser();
        navigation.setCheckedItem(R.id.nav_anime);
        // setCheckedItem only marks the item. Calling the listener is what fills the pager with
        // the Anime section on start.
        onNavigationItemSelected(navigation.getMenu().findItem(R.id.nav_anime));
    }

    /**
     * Writes under USERS/<uid> what the other screens read: the name and notifications where
     * missing, and this device's messaging token.
     */
    private void setupUser() {
        // The current user is dereferenced right away, so this screen must only open after
        // sign-in.
        final FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        final DatabaseReference userRef = FirebaseDatabase.getInstance().getReference().child("USERS").child(user.getUid());
        userRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Only missing children are written, so a name or notification choice changed
                // later is never reset here.
                if (!dataSnapshot.hasChild("NAME")) userRef.child("NAME").setValue(user.getDisplayName());
                if (!dataSnapshot.hasChild("NOTIFICATIONS")) userRef.child("NOTIFICATIONS").setValue(true);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        // Written on every start and outside the read, so the token is stored even if the read is
        // cancelled.
        userRef.child("FCM").setValue(FirebaseInstanceId.getInstance().getToken());
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // The screens of the section left are no longer visible, as a tab the pager leaves, so
        // they stop what they play
        for (Fragment screen : getSupportFragmentManager().getFragments()) screen.setUserVisibleHint(false);
        titles = new ArrayList<>();
        screens = new ArrayList<>();
        switch (item.getItemId()) {
            case R.id.nav_anime:
                addTopic("ANIME");
                addScreen("Comunidad", CommunityFragment.newInstance("Anime"));
                addScreen("Música", AnimeMusicFragment.newInstance());
                break;
            case R.id.nav_videogames:
                addTopic("VIDEOGAMES");
                addScreen("Comunidad", CommunityFragment.newInstance("Videojuegos"));
                addScreen("Música", VideoGameMusicFragment.newInstance());
                break;
            // This section has only the three topic tabs, with no community or music tab.
            case R.id.nav_sagas:
                addTopic("SAGAS");
                break;
            case R.id.nav_comics:
                addTopic("COMICS");
                addScreen("Comunidad", CommunityFragment.newInstance("Comics"));
                break;
            case R.id.nav_community:
                addScreen("Comunidad", new CommunityFragment());
                break;
            case R.id.nav_chat:
                addScreen("Chat", new ChatRoomsFragment());
                break;
            case R.id.nav_messages:
                addScreen("Mensajes", new PersonalChatFragment());
                break;
            case R.id.nav_store:
                addScreen("Nacional", store("NATIONAL"));
                addScreen("Internacional", store("INTERNATIONAL"));
                break;
            case R.id.nav_settings:
                addScreen("Ajustes", UserSettingsFragment.newInstance());
                break;
        }
        setTitle(item.getTitle());
        // A new adapter for each section; its item ids keep the fragment manager from handing back
        // another section's fragments at the same position.
        pager.setAdapter(new SectionAdapter(getSupportFragmentManager(), item.getItemId(), titles, screens));
        // The tab strip shows only with two or more pages, e.g. Anime has five and Chat has one.
        tabs.setVisibility(screens.size() > 1 ? View.VISIBLE : View.GONE);
        drawer.closeDrawers();
        return true;
    }

    private void addTopic(String topic) {
        addScreen("Noticias", NewsFragment.newInstance(topic));
        addScreen("Artículos", ArticlesFragment.newInstance(topic));
        addScreen("Videos", VideosFragment.newInstance(topic));
    }

    private void addScreen(String title, Fragment screen) {
        titles.add(title);
        screens.add(screen);
    }

    private static Fragment store(String storeType) {
        StoreFragment fragment = new StoreFragment();
        Bundle args = new Bundle();
        // The store page reads its type from this argument: NATIONAL or INTERNATIONAL.
        args.putString("STORE TYPE", storeType);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Pages of one drawer section. titles and screens must have the same length, one title per
     * page.
     */
    private static class SectionAdapter extends FragmentPagerAdapter {
        private final int section;
        private final List<String> titles;
        private final List<Fragment> screens;

        SectionAdapter(FragmentManager manager, int section, List<String> titles, List<Fragment> screens) {
            super(manager);
            this.section = section;
            this.titles = titles;
            this.screens = screens;
        }

        @Override
        public Fragment getItem(int position) {
            return screens.get(position);
        }

        @Override
        public int getCount() {
            return screens.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

        // Each section's screens get their own ids, so a section never shows another one's screens
        @Override
        public long getItemId(int position) {
            // Needs fewer than 10 pages per section: section 7 at position 3 gives 73, and a
            // position 10 would clash with section 8's position 0. The long multiply keeps large
            // resource ids from overflowing int.
            return section * 10L + position;
        }
    }

    /**
     * The public chat rooms, one per category; a tap opens the room.
     */
    public static class ChatRoomsFragment extends ListFragment {
        /**
         * Each entry is both the label shown and the room name sent as CHATROOM, which the tests
         * find under CHAT/<name>; renaming one changes which room opens.
         */
        private static final String[] ROOMS = {"Comics", "Sagas y peliculas", "Anime y manga", "Videojuegos", "Temas variados"};

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setListAdapter(new ArrayAdapter<>(getActivity(), R.layout.chats_available, android.R.id.text1, ROOMS));
        }

        @Override
        public void onListItemClick(ListView l, View v, int position, long id) {
            // position indexes ROOMS directly, since the adapter shows exactly that array in
            // order.
            startActivity(new Intent(getActivity(), ChatRoomActivity.class).putExtra("CHATROOM", ROOMS[position]));
        }
    }
}
