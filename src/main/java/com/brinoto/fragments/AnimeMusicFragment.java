/*
 * Streams MP3 songs over HTTP from three fixed title-to-URL maps, grouped as categories the user
 * picks in a spinner. onViewCreated fills the maps and wires the views. Choosing a category
 * refills the list's backing list from that map's keys. Tapping a title looks up its URL and calls
 * play(), which builds a new MediaPlayer, prepares it asynchronously, starts it and then refreshes
 * a progress label once a second through mHandler. The listeners and play() share the single
 * player field and the isPaused and lastPausedPosition pair, and onDestroyView releases the player
 * and stops the progress loop.
 */
package com.brinoto.fragments;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.brinoto.R;
import com.github.clans.fab.FloatingActionButton;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AnimeMusicFragment extends Fragment {
    /**
     * Holds at most one player: null before the first song, after onDestroyView and after a failed
     * load, and replaced on each call to play().
     */
    private MediaPlayer mediaPlayer;
    private ListView musicList;
    private TextView songName;
    private TextView songProgress;
    private FloatingActionButton play;
    private FloatingActionButton pause;
    private FloatingActionButton random;
    /**
     * Backing list of the list view's adapter, holding the keys of the chosen category's map in
     * HashMap iteration order, so list positions only mean something against this list.
     */
    private List<String> musicAvailable;
    /**
     * Each category map goes from display title to full stream URL; the titles are what the list
     * shows and what play() receives.
     */
    private Map<String, String> relax;
    private Map<String, String> spanish;
    private Map<String, String> animated;
    private Spinner type;
    /**
     * Milliseconds from getCurrentPosition() at the last pause, cast back to int when playback
     * resumes.
     */
    private float lastPausedPosition;
    /**
     * True only between a pause and the next resume, new song, category change or hidden page; the
     * play button does nothing unless it is set.
     */
    private boolean isPaused = false;
    // Runs the progress text while a song plays.
    private final Handler mHandler = new Handler();

    public AnimeMusicFragment() {
        // Required empty public constructor
    }

    /**
     * The bundle is empty, so an instance made here behaves the same as one made with the
     * constructor.
     */
    public static AnimeMusicFragment newInstance(){
        AnimeMusicFragment fragment = new AnimeMusicFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_musictab, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        musicList = view.findViewById(R.id.musictab_list);
        musicAvailable = new ArrayList<>();
        relax = new HashMap<>();
        animated = new HashMap<>();
        spanish = new HashMap<>();

        //Create spanishArray

        String base = "http://music-server.example/home/music/Manga/en_español/";
        // Each value is the base plus the key plus ".mp3", so a key must match the server's file
        // name exactly; putting the same key again would overwrite the earlier URL.
        spanish.put("Detective Conan - Mune Ga Dokidoki (Esp)",base+"Detective Conan - Mune Ga Dokidoki (Esp).mp3");
        spanish.put("Digimon 01 - Butterfly (Esp)",base+"Digimon 01 - Butterfly (Esp).mp3");
        spanish.put("Digimon 02 - Target (esp)",base+"Digimon 02 - Target (esp).mp3");
        spanish.put("Digimon 03 - The Biggest Dreamer (Esp)",base+"Digimon 03 - The Biggest Dreamer (Esp).mp3");
        spanish.put("Doraemon (El Gato Cosmico) - Ending (Esp)",base+"Doraemon (El Gato Cosmico) - Ending (Esp).mp3");
        spanish.put("Doraemon (El Gato Cosmico) - Opening (Esp)",base+"Doraemon (El Gato Cosmico) - Opening (Esp).mp3");
        spanish.put("Dragon Ball - Maka Fushigi Adventure (Esp)",base+"Dragon Ball - Maka Fushigi Adventure (Esp).mp3");
        spanish.put("Dragon Ball - Romantic ageru yo (Esp)",base+"Dragon Ball - Romantic ageru yo (Esp).mp3");
        spanish.put("Dragon Ball GT - Dan Dan Kokoro Hikareteku (Esp)",base+"Dragon Ball GT - Dan Dan Kokoro Hikareteku (Esp).mp3");
        spanish.put("Dragon Ball GT - Hitorijanai (Esp)",base+"Dragon Ball GT - Hitorijanai (Esp).mp3");
        spanish.put("Dragon Ball Z - Cha La Head Cha La (Esp)",base+"Dragon Ball Z - Cha La Head Cha La (Esp).mp3");
        spanish.put("Dragon Ball Z - Zenkai Power (Esp)",base+"Dragon Ball Z - Zenkai Power (Esp).mp3");
        spanish.put("Dragon Ball Z 2 - Bokutashi Wa Tenshi Datta (Esp)",base+"Dragon Ball Z 2 - Bokutashi Wa Tenshi Datta (Esp).mp3");
        spanish.put("Dragon Ball Z 2 - We Gotta Power (Esp)",base+"Dragon Ball Z 2 - We Gotta Power (Esp).mp3");
        spanish.put("Estan Arrestados - (End 01) Con toda esa gran Pasión",base+"Estan Arrestados - (End 01) Con toda esa gran Pasión.mp3");
        spanish.put("Estan Arrestados - (Op 01) Valor a 100 mph",base+"Estan Arrestados - (Op 01) Valor a 100 mph.mp3");
        spanish.put("Hamtaro - Opening (Esp)",base+"Hamtaro - Opening (Esp).mp3");
        spanish.put("Hunter X Hunter - Ending (Esp)",base+"Hunter X Hunter - Ending (Esp).mp3");
        spanish.put("Hunter X Hunter - Ohayou (Esp)",base+"Hunter X Hunter - Ohayou (Esp).mp3");
        spanish.put("InuYasha - Change the world (Esp)",base+"InuYasha - Change the world (Esp).mp3");
        spanish.put("InuYasha - Fukai Mori (Esp)",base+"InuYasha - Fukai Mori (Esp).mp3");
        spanish.put("InuYasha - Itazurana kiss (Esp)",base+"InuYasha - Itazurana kiss (Esp).mp3");
        spanish.put("Kaleido Star - Tattoo Kiss (Esp)",base+"Kaleido Star - Tattoo Kiss (Esp).mp3");
        spanish.put("Love Hina - Ending (Esp)",base+"Love Hina - Ending (Esp).mp3");
        spanish.put("Love Hina - Opening (Esp)",base+"Love Hina - Opening (Esp).mp3");
        spanish.put("Pokemon - Opening Full (Esp)",base+"Pokemon - Opening Full (Esp).mp3");
        spanish.put("Ranma 1!2 - Ending (Esp)",base+"Ranma 1!2 - Ending (Esp).mp3");
        spanish.put("Ranma 1!2 - Opening (Esp)",base+"Ranma 1!2 - Opening (Esp).mp3");
        spanish.put("Sailor Moon - Heart Moving (Esp)",base+"Sailor Moon - Heart Moving (Esp).mp3");
        spanish.put("Sailor Moon - Moonlight Densetsu (Esp)",base+"Sailor Moon - Moonlight Densetsu (Esp).mp3");
        spanish.put("Saint Seiya - Blue Dream (Esp)",base+"Saint Seiya - Blue Dream (Esp).mp3");
        spanish.put("Saint Seiya - Pegasus Fantasy (Esp)",base+"Saint Seiya - Pegasus Fantasy (Esp).mp3");
        spanish.put("Saint Seiya - Pegasus Fantasy (Spa)",base+"Saint Seiya - Pegasus Fantasy (Spa).mp3");
        spanish.put("Sakura Card Captors - Catch You Catch Me (Esp)",base+"Sakura Card Captors - Catch You Catch Me (Esp).mp3");
        spanish.put("Sakura Card Captors - Groovy! (Esp)",base+"Sakura Card Captors - Groovy! (Esp).mp3");
        spanish.put("Shaman King - Northern Lights (Esp)",base+"Shaman King - Northern Lights (Esp).mp3");
        spanish.put("Shaman King - Omokage (Esp)",base+"Shaman King - Omokage (Esp).mp3");
        spanish.put("Shaman King - Over Soul (Esp)",base+"Shaman King - Over Soul (Esp).mp3");
        spanish.put("Shin-Chan - Opening (Esp)",base+"Shin-Chan - Opening (Esp).mp3");
        spanish.put("Slam Dunk - Anata Dake Mitsumete'ru (Esp)",base+"Slam Dunk - Anata Dake Mitsumete'ru (Esp).mp3");
        spanish.put("Slam Dunk - Kim",base+"Slam Dunk - Kim.mp3");

        //Create animated Array

        String animatedBase = "http://music-server.example/home/music/Manga/animadas/";
        // Keys here may hold non-ASCII characters; play() encodes only spaces, and every other
        // character is passed to Uri.parse as it is.
        animated.put("25.- Samurai Flamenco OP2.Bye bye bye being shot in love love love",animatedBase+"25.- Samurai Flamenco OP2.Bye bye bye being shot in love love love.mp3");
        animated.put("29.- Nourin OP. \u00fe\u00ba\u00ff\u00d5\u00bb\u00e5\u00d2\u00fc\u00ab\u00b5\u00eb\u00eb\u00d2\u00fc\u00ef\u00d2\u00e9\u00eb\u00f5+\u00dc\u00d2\u00fc\u00e4\u00d2\u00fc\u00bd\u00d2\u00fc\u00ec\u00d2\u00fc\u00aa",animatedBase+"29.- Nourin OP. \u00fe\u00ba\u00ff\u00d5\u00bb\u00e5\u00d2\u00fc\u00ab\u00b5\u00eb\u00eb\u00d2\u00fc\u00ef\u00d2\u00e9\u00eb\u00f5+\u00dc\u00d2\u00fc\u00e4\u00d2\u00fc\u00bd\u00d2\u00fc\u00ec\u00d2\u00fc\u00aa.mp3");
        animated.put("Baka Go Home", animatedBase + "Baka Go Home.mp3");
        animated.put("ED be your girl",animatedBase+"ED be your girl.mp3");
        animated.put("Highschool of the Dead",animatedBase+"Highschool of the Dead.mp3");
        animated.put("Just Awake",animatedBase+"Just Awake.mp3");
        animated.put("Motteke! Sailor Fuku",animatedBase+"Motteke! Sailor Fuku.mp3");
        animated.put("Mr. Raindrop",animatedBase+"Mr. Raindrop.mp3");
        animated.put("Papermoon",animatedBase+"Papermoon.mp3");
        animated.put("Ripple (未定)",animatedBase+"Ripple (未定).mp3");
        animated.put("空想メソロギヰ",animatedBase+"空想メソロギヰ.mp3");

        //Create relax Array
        String relaxBase = "http://music-server.example/home/music/Manga/relax/";
        // The last key keeps its trailing space because the URL is built from the same text as the
        // file name.
        relax.put("After Story -ED-Full",relaxBase+"After Story -ED-Full.mp3");
        relax.put("Lilium",relaxBase+"Lilium.mp3");
        relax.put("Megumeru",relaxBase+"Megumeru.mp3");
        relax.put("Taylor Davis - Fullmetal Alchemist Brothers Violin (Instrumental ",relaxBase+"Taylor Davis - Fullmetal Alchemist Brothers Violin (Instrumental .mp3");

        //Create ArrayAdapter and set on list view
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.chats_available, android.R.id.text1, musicAvailable);
        // The adapter wraps musicAvailable directly, so later clear/addAll calls on that list show
        // up once notifyDataSetChanged() is called.
        musicList.setAdapter(adapter);
        // On a tap the list is first rebuilt from the selected category's map and then indexed, so
        // the position is read against that rebuilt list. For example, with "Relax" selected,
        // tapping position 2 gives the third relax key, and that key's URL is what gets played.
        musicList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //Changes type of music
                switch (type.getSelectedItem().toString()){
                    case "Relax":
                        musicAvailable.clear();
                        musicAvailable.addAll(relax.keySet());
                        adapter.notifyDataSetChanged();
                        break;
                    case "En español":
                        musicAvailable.clear();
                        musicAvailable.addAll(spanish.keySet());
                        adapter.notifyDataSetChanged();
                        break;
                    case "Animadas":
                        musicAvailable.clear();
                        musicAvailable.addAll(animated.keySet());
                        adapter.notifyDataSetChanged();
                        break;
                    default:
                        break;
                }

                //Reproduce music
                String itemValue = musicAvailable.get(position);
                // The case labels must match the strings added to categories below; a category
                // with no matching case plays nothing.
                switch (type.getSelectedItem().toString()){
                    case "Relax":
                        play(relax.get(itemValue),itemValue);
                        break;
                    case "En español":
                        play(spanish.get(itemValue),itemValue);
                        break;
                    case "Animadas":
                        play(animated.get(itemValue),itemValue);
                        break;
                    default:
                        break;
                }
            }
        });
        //Obtain music type
        type = view.findViewById(R.id.musictab_type);

        // These strings drive both switches in the listeners, so renaming one means changing the
        // matching case labels too.
        List<String> categories = new ArrayList<>();
        categories.add("Relax");
        categories.add("En español");
        categories.add("Animadas");

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner, categories){
        };

        // The same layout serves both the closed spinner and its dropdown rows.
        dataAdapter.setDropDownViewResource(R.layout.spinner);

        type.setAdapter(dataAdapter);

        // A spinner also reports its initial selection after layout, which is how the list first
        // gets filled with the first category's titles.
        type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // stop() keeps the player object in the field, so the random button, which only
                // checks for a non-null player, still works after a category change. isPaused is
                // cleared so the play button cannot restart a stopped player.
                if(mediaPlayer!=null)mediaPlayer.stop();
                isPaused = false;
                switch (type.getSelectedItem().toString()){
                    case "Relax":
                        musicAvailable.clear();
                        musicAvailable.addAll(relax.keySet());
                        // Removes ".mp3" from each title; replaceAll treats its first argument as
                        // a regex, so the dot there matches any character.
                        for (int i=0;i<musicAvailable.size();i++){
                            musicAvailable.set(i,musicAvailable.get(i).replaceAll(".mp3",""));
                        }
                        adapter.notifyDataSetChanged();
                        break;
                    case "En español":
                        musicAvailable.clear();
                        musicAvailable.addAll(spanish.keySet());
                        for (int i=0;i<musicAvailable.size();i++){
                            musicAvailable.set(i,musicAvailable.get(i).replaceAll(".mp3",""));
                        }
                        adapter.notifyDataSetChanged();
                        break;
                    case "Animadas":
                        musicAvailable.clear();
                        musicAvailable.addAll(animated.keySet());
                        for (int i=0;i<musicAvailable.size();i++){
                            musicAvailable.set(i,musicAvailable.get(i).replaceAll(".mp3",""));
                        }
                        adapter.notifyDataSetChanged();
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        //Obtain tools

        songName = view.findViewById(R.id.music_songname);
        songProgress = view.findViewById(R.id.music_song_progress);
        play = view.findViewById(R.id.music_play);
        pause = view.findViewById(R.id.music_pause);
        random = view.findViewById(R.id.music_random);

        //Listener random
        random.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Random only acts once a player exists. It picks from the Spanish titles only and
                // leaves the list as the category shows it. (int)(Math.random() * size) falls in
                // 0..size-1; for example, 41 titles give an index from 0 to 40.
                if(mediaPlayer != null){
                    List<String> titles = new ArrayList<>(spanish.keySet());
                    int selectedItem = (int)(Math.random() * titles.size());
                    play(spanish.get(titles.get(selectedItem)),titles.get(selectedItem));
                }
            }
        });

        //Listener play
        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resumes by starting and then seeking to the saved spot. For example, a pause at
                // 83500 ms leads to seekTo(83500).
                if(mediaPlayer!=null && isPaused){
                    mediaPlayer.start();
                    mediaPlayer.seekTo((int)lastPausedPosition);
                    isPaused = false;
                }
            }
        });

        //Listener pause
        pause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a playing player can be paused. The position is saved after pausing, so it
                // is the point where playback actually stopped.
                if(mediaPlayer != null && mediaPlayer.isPlaying()){
                    mediaPlayer.pause();
                    isPaused = true;
                    lastPausedPosition = mediaPlayer.getCurrentPosition();
                }
            }
        });


    }

    /**
     * Pager adapters call this when the page's visibility changes; hiding the page stops playback.
     * Any exception from stop(), including a NullPointerException when no player exists, is
     * swallowed.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (!isVisibleToUser) {
            isPaused = false;
            try {
                mediaPlayer.stop();
            }catch (Exception e){

            }
        }
    }

    @Override
    public void onDestroyView() {
        // Removing every callback on mHandler ends the self-reposting progress runnable, and
        // nulling the field makes later null checks treat the fragment as having no player.
        super.onDestroyView();
        // The player and the progress loop go with the view.
        mHandler.removeCallbacksAndMessages(null);
        if(mediaPlayer!=null)mediaPlayer.release();
        mediaPlayer = null;
    }

    //Reproduce music
    public boolean play(String url, final String itemValue){
        // Any previous player is released before the field is pointed at a new one, so two songs
        // never play at once from this fragment.
        if(mediaPlayer!=null)mediaPlayer.release();
        // A new song always starts unpaused, so an older saved position can't be applied to it.
        isPaused = false;
        // Only spaces are percent-encoded; for example "After Story -ED-Full" becomes
        // "After%20Story%20-ED-Full" in the path.
        Uri myUri = Uri.parse(url.replace(" ","%20")); // initialize Uri here
        // The title appears before loading finishes. Unlike the spinner code, this is a literal
        // replace, not a regex.
        songName.setText(itemValue.replace(".mp3",""));
        try{
            // setDataSource can throw IOException, which the catch below handles. prepareAsync
            // returns at once, so the true returned at the end means loading has started, not that
            // sound is playing.
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setDataSource(getActivity(),myUri);
            mediaPlayer.prepareAsync();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // mp is the player that finished preparing, which is what the field references
                    // unless play() has been called again since.
                    mp.start();
                    // The runnable reposts itself every 1000 ms and refreshes the progress text
                    // from whatever player the field references at that moment; it replaces the
                    // previous song's runnable.
                    mHandler.removeCallbacksAndMessages(null);
                    // This callback arrives on the main thread, so runOnUiThread runs the runnable
                    // immediately. With 83500 ms played, the label reads "1:23".
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(mediaPlayer!=null){
                                songProgress.setText(milliSecondsToTimer(mediaPlayer.getCurrentPosition()));
                            }
                            mHandler.postDelayed(this, 1000);
                        }
                    });
                }
            });
        }catch (IOException e){
            e.printStackTrace();
            // A player that can't load is not kept.
            mediaPlayer.release();
            mediaPlayer = null;
            return false;
        }


        return true;
    }
    /**
     * Splits milliseconds into hours, minutes and seconds, pads only the seconds, and adds hours
     * only when nonzero. For example, 3725000 ms gives hours 1, remainder 125000, minutes 2 and
     * seconds 5, so "1:2:05"; 0 gives "0:00".
     */
    public String milliSecondsToTimer(long milliseconds){
        String finalTimerString = "";
        String secondsString;

        // Convert total duration into time
        int hours = (int)(milliseconds / (1000 * 60 * 60));
        // The cast applies to the remainder before dividing; the remainder is below 3600000, so it
        // always fits in an int.
        int minutes = (int)(milliseconds % (1000 * 60 * 60)) / (1000 * 60);
        int seconds = (int) ((milliseconds % (1000 * 60 * 60)) % (1000 * 60 ) / 1000);
        // Adding hours if any
        if (hours > 0) {
            finalTimerString = hours + ":";
        }

        // Prepending 0 to seconds if it is one digit
        if(seconds < 10){
            secondsString = "0" + seconds;
        }else{
            secondsString = "" + seconds;}

        finalTimerString = finalTimerString + minutes + ":" + secondsString;

        // return timer string
        return finalTimerString;
    }


    /**
     * Shows a long-duration snackbar on the activity's content view, so the fragment must be
     * attached to an activity when this is called.
     */
    private void showSnackbar(String text){
        Snackbar.make(getActivity().findViewById(android.R.id.content), text, Snackbar.LENGTH_LONG).show();
    }

    /**
     * Returns true only when there is an active network that reports itself connected, and false
     * when getActiveNetworkInfo() returns null.
     */
    private boolean isNetworkAvailable(){
        ConnectivityManager connectivityManager = (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}
