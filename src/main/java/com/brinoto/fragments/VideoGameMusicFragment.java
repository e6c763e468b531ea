/*
 * Streams video game music tracks over HTTP from two fixed title-to-URL tables, one per spinner
 * category, and plays them in a single MediaPlayer with play, pause and random buttons plus a
 * title and elapsed-time readout. onViewCreated fills the tables and wires the list, spinner and
 * button listeners. A spinner selection refills musicAvailable, the adapter's backing list, and a
 * row tap looks the title up and calls play(). play() replaces the shared mediaPlayer and, once
 * preparation ends, starts it along with a one-second progress loop on mHandler. Hiding the tab
 * stops playback, and onDestroyView releases the player and cancels the loop.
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

public class VideoGameMusicFragment extends Fragment {

    private ListView musicList;
    /**
     * Backing list shared with the adapter by reference; it is cleared and refilled in place and
     * then notifyDataSetChanged redraws the rows, so assigning a new list here would leave the
     * adapter showing the old one.
     */
    private List<String> musicAvailable;
    /**
     * Title to full stream URL for the "Relax" category; as a HashMap, its key order, and so the
     * row order, follows hashing rather than the order of the put calls.
     */
    private Map<String,String> relax;
    /**
     * Title to full stream URL for the "Animadas" category, which is also the only pool the random
     * button draws from.
     */
    private Map<String,String> animated;
    /**
     * Its selected text chooses the table in both list listeners, so the category strings added
     * below must match the case labels exactly.
     */
    private Spinner type;
    /**
     * Holds at most one player; it is null until the first track loads and again after a failed
     * load or onDestroyView, which is why the buttons and play() check it before use.
     */
    private MediaPlayer mediaPlayer;
    private FloatingActionButton play; private FloatingActionButton pause; private FloatingActionButton random;
    /**
     * True only between a pause click and the next resume, new track, category change or hiding of
     * the tab; the play button resumes only while it is set.
     */
    private boolean isPaused = false;
    // Runs the progress text while a track plays.
    private final Handler mHandler = new Handler();
    /**
     * Position in milliseconds at the last pause, kept as a float and cast back to int for seekTo
     * on resume.
     */
    private float lastPausedPosition;
    /**
     * songName is set as soon as play() is called, before the stream has loaded; songProgress
     * holds the elapsed time.
     */
    private TextView songName; private TextView songProgress;

    /**
     * Gives an empty argument bundle; nothing in this class reads arguments.
     */
    public static VideoGameMusicFragment newInstance() {
        VideoGameMusicFragment fragment = new VideoGameMusicFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Inflates only; the views are looked up and wired in onViewCreated, after this returns.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_musictab, container, false);
    }

    /**
     * The row-click listener reads type, which is assigned further down; this works because clicks
     * only arrive after this method has finished.
     */
    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        musicList = view.findViewById(R.id.musictab_list);
        musicAvailable = new ArrayList<>(); relax = new HashMap<>(); animated = new HashMap<>();

        // Each key is the text shown in the list, and each value is a stream path ending in that
        // same text plus ".mp3"; play() percent-encodes the spaces and "#" in it.
        animated.put("Christophe H&#233;ral - Medieval Theme","http://music-server.example/home/music/Videojuegos/animadas/Christophe H&#233;ral - Medieval Theme.mp3");
        animated.put("Cris Velasco - God of War II - The Isle of Creation","http://music-server.example/home/music/Videojuegos/animadas/Cris Velasco - God of War II - The Isle of Creation.mp3");
        animated.put("Entertainment System (2006 - The Computer Always C - Castlevania 2 - Bloody Tears","http://music-server.example/home/music/Videojuegos/animadas/Entertainment System (2006 - The Computer Always C - Castlevania 2 - Bloody Tears.mp3");
        animated.put("Finish the Fight by Martin O'Donnell & Michael Salvatori","http://music-server.example/home/music/Videojuegos/animadas/Finish the Fight by Martin O'Donnell & Michael Salvatori.mp3");
        animated.put("Gears of War (OST) - Kevin Riepl - Gears of War","http://music-server.example/home/music/Videojuegos/animadas/Gears of War (OST) - Kevin Riepl - Gears of War.mp3");
        animated.put("Hans Zimmer & Lorne Balfe_ _Crysis 2_ Crysis 2 Intro","http://music-server.example/home/music/Videojuegos/animadas/Hans Zimmer & Lorne Balfe_ _Crysis 2_ Crysis 2 Intro.mp3");
        animated.put("Harry Gregson-Williams - Metal Gear Solid 3 - Main Theme","http://music-server.example/home/music/Videojuegos/animadas/Harry Gregson-Williams - Metal Gear Solid 3 - Main Theme.mp3");
        animated.put("James Hannigan - Command And Conquer Red Alert 3 - Soviet March","http://music-server.example/home/music/Videojuegos/animadas/James Hannigan - Command And Conquer Red Alert 3 - Soviet March.mp3");
        animated.put("Jesper Kyd - Hitman 2","http://music-server.example/home/music/Videojuegos/animadas/Jesper Kyd - Hitman 2.mp3");
        animated.put("Keiki Kobayashi - Ace Combat 4, Shatterd Skies - Megalith -Agnus Dei-","http://music-server.example/home/music/Videojuegos/animadas/Keiki Kobayashi - Ace Combat 4, Shatterd Skies - Megalith -Agnus Dei-.mp3");
        animated.put("Mt Eden Dubstep - Still Alive","http://music-server.example/home/music/Videojuegos/animadas/Mt Eden Dubstep - Still Alive.mp3");
        animated.put("One Winged Angel (Piano Collections)(Final Fantasy VII)(Nobuo Uematsu)(","http://music-server.example/home/music/Videojuegos/animadas/One Winged Angel (Piano Collections)(Final Fantasy VII)(Nobuo Uematsu)(.mp3");
        animated.put("One Winged Angel","http://music-server.example/home/music/Videojuegos/animadas/One Winged Angel.mp3");
        animated.put("Solar Fields- Introduction","http://music-server.example/home/music/Videojuegos/animadas/Solar Fields- Introduction.mp3");
        animated.put("Taylor Davis - Metal Gear Saga Violin","http://music-server.example/home/music/Videojuegos/animadas/Taylor Davis - Metal Gear Saga Violin.mp3");
        animated.put("the Legend of Zelda 30th Anniversary _ 08 Jingle Suite","http://music-server.example/home/music/Videojuegos/animadas/the Legend of Zelda 30th Anniversary _ 08 Jingle Suite.mp3");
        animated.put("The OneUps - Sonic the Hedgehog - Green Hill Zone","http://music-server.example/home/music/Videojuegos/animadas/The OneUps - Sonic the Hedgehog - Green Hill Zone.mp3");
        animated.put("The Ting Tings - Hands (Lyrics)","http://music-server.example/home/music/Videojuegos/animadas/The Ting Tings - Hands (Lyrics).mp3");

        // Shared folder prefix for the Relax URLs, so each value below is prefix + title + ".mp3".
        String beginning = "http://music-server.example/home/music/Videojuegos/relax/";
        relax.put("Brian Tyler - Assassin's Creed IV Black Flag Main Theme",beginning+"Brian Tyler - Assassin's Creed IV Black Flag Main Theme.mp3");
        relax.put("Brian Tyler - Far Cry 3",beginning+"Brian Tyler - Far Cry 3.mp3");
        relax.put("Brian Tyler - MW3 End Credits",beginning+"Brian Tyler - MW3 End Credits.mp3");
        relax.put("Call of Duty Modern Warfare 2 - Main Theme (Piano)",beginning+"Call of Duty Modern Warfare 2 - Main Theme (Piano).mp3");
        relax.put("Darren Korb - Build That Wall (Bastion OST)",beginning+"Darren Korb - Build That Wall (Bastion OST).mp3");
        relax.put("Dearly Beloved",beginning+"Dearly Beloved.mp3");
        relax.put("Gustavo Santaolalla - The Path (A New Beginning) OST The Last Of Us",beginning+"Gustavo Santaolalla - The Path (A New Beginning) OST The Last Of Us.mp3");
        relax.put("Harry Gregson-Williams - Metal Gear Solid 2 - Main Theme",beginning+"Harry Gregson-Williams - Metal Gear Solid 2 - Main Theme.mp3");
        relax.put("Lisa Miskovsky - Still Alive (Instrumental)",beginning+"Lisa Miskovsky - Still Alive (Instrumental).mp3");
        relax.put("Nobuo Uematsu - To Zanarkand (Final Fantasy X)",beginning+"Nobuo Uematsu - To Zanarkand (Final Fantasy X).mp3");
        relax.put("Sieber, Kammen, Fulton and Schatz - Downstream (Shira Kammen) (PREVIEW_ buy it at www.",beginning+"Sieber, Kammen, Fulton and Schatz - Downstream (Shira Kammen) (PREVIEW_ buy it at www..mp3");
        relax.put("Taylor Davis - Hikari (Kingdom Hearts)",beginning+"Taylor Davis - Hikari (Kingdom Hearts).mp3");
        relax.put("Taylor Davis - Roses Of May (Final Fantasy IX)",beginning+"Taylor Davis - Roses Of May (Final Fantasy IX).mp3");
        relax.put("Taylor Davis - Zelda Medley",beginning+"Taylor Davis - Zelda Medley.mp3");

        // Binds musicAvailable directly, showing each string in the text1 view of the
        // chats_available row layout; the list is still empty at this point.
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.chats_available, android.R.id.text1, musicAvailable);
        musicList.setAdapter(adapter);
        musicList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The maps are not changed after setup, so refilling from a key set yields the
                // same order the rows were built with, and indexing by position still picks the
                // title that was tapped.
                switch (type.getSelectedItem().toString()) {
                    case "Relax":
                        musicAvailable.clear();
                        musicAvailable.addAll(relax.keySet());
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

                // The index is the row the user tapped; the list was just rebuilt from the
                // selected category's key set, which is what the rows already showed.
                String itemValue = musicAvailable.get(position);
                // Looks the tapped title up in the table of the same category; any other spinner
                // text plays nothing.
                switch (type.getSelectedItem().toString()) {
                    case "Relax":
                        play(relax.get(itemValue),itemValue);
                        break;
                    case "Animadas":
                        play(animated.get(itemValue),itemValue);
                    default:
                        break;
                }
            }
        });

        type = view.findViewById(R.id.musictab_type);
        // Only these two strings are offered, and they are the labels every switch in this class
        // tests.
        List<String> categoryList = new ArrayList<>(); categoryList.add("Relax"); categoryList.add("Animadas");
        ArrayAdapter<String> categoryAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner, categoryList) { };
        categoryAdapter.setDropDownViewResource(R.layout.spinner);
        type.setAdapter(categoryAdapter);
        type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (mediaPlayer != null) {
                    // A stopped player cannot be started again without a new preparation, so
                    // isPaused is cleared below to keep the play button from calling start() on
                    // it; the next play() releases it.
                    mediaPlayer.stop();
                }
                isPaused = false;

                switch (type.getSelectedItem().toString()) {
                    case "Relax":
                        musicAvailable.clear();
                        musicAvailable.addAll(relax.keySet());
                        for (int i = 0; i < musicAvailable.size(); i++) {
                            musicAvailable.set(i,musicAvailable.get(i).replaceAll(".mp3",""));
                        }
                        adapter.notifyDataSetChanged();
                        break;
                    case "Animadas":
                        musicAvailable.clear();
                        musicAvailable.addAll(animated.keySet());
                        for (int i = 0; i < musicAvailable.size(); i++) {
                            musicAvailable.set(i,musicAvailable.get(i).replaceAll(".mp3",""));
                        }
                        adapter.notifyDataSetChanged();
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        songName = view.findViewById(R.id.music_songname);
        songProgress = view.findViewById(R.id.music_song_progress);

        play = view.findViewById(R.id.music_play);
        pause = view.findViewById(R.id.music_pause);
        random = view.findViewById(R.id.music_random);

        random.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Random only works after some track has played at least once, because it needs an
                // existing player; it always picks from the "Animadas" category and leaves the
                // visible list as the spinner shows it.
                if (mediaPlayer != null) {
                    List<String> titles = new ArrayList<>(animated.keySet());
                    // Math.random() lies in [0, 1), so with the 18 Animadas titles a draw of 0.5
                    // gives index 9 and 0.999 gives 17, never 18.
                    int choice = (int) (Math.random() * titles.size());
                    play(animated.get(titles.get(choice)),titles.get(choice));
                }
            }
        });

        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resumes only a player this fragment paused: start() runs first and seekTo then
                // jumps back to the saved spot, so a pause at 83 500 ms resumes with
                // seekTo(83500).
                if (mediaPlayer != null && isPaused) {
                    mediaPlayer.start();
                    mediaPlayer.seekTo((int) lastPausedPosition);
                    isPaused = false;
                }
            }
        });

        pause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The isPlaying guard makes a tap before preparation has ended, or while already
                // paused, do nothing, so the saved position only ever comes from a playing track,
                // read after pause() has stopped it.
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    isPaused = true;
                    lastPausedPosition = mediaPlayer.getCurrentPosition();
                }
            }
        });
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Called when the fragment's visibility to the user changes, possibly before any view or
        // track exists.
        super.setUserVisibleHint(isVisibleToUser);

        // On hiding, playback stops but the player is not released; the next play() or
        // onDestroyView releases it. Any exception from stop() is ignored, including the
        // NullPointerException thrown when no player exists yet.
        if (!isVisibleToUser) {
            isPaused = false;
            try {
                mediaPlayer.stop();
            }catch (Exception e) {
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The player and the progress loop go with the view.
        mHandler.removeCallbacksAndMessages(null);
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        // Cleared so the buttons' null checks treat the fragment as having no track and the next
        // play() does not release this player a second time.
        mediaPlayer = null;
    }

    /**
     * Releases the previous player, then builds a fresh one for the url and starts it once async
     * preparation completes. Returns false when setDataSource fails.
     */
    public boolean play(final String url, String title) {
        // Only one player is held at a time: the old one is released before the new one is built.
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        // Cleared because the new track has no pause position to resume from.
        isPaused = false;

        // Spaces are percent-encoded, since every title contains them, and so is "#", which would
        // otherwise start a fragment; other characters such as "&" or "'" are passed through to
        // Uri.parse as they are.
        final Uri myUri = Uri.parse(url.replace(" ","%20").replace("#","%23"));
        // replace is literal here, so only the exact text ".mp3" is removed; callers pass map
        // keys.
        songName.setText(title.replace(".mp3",""));

        // A true result only means that loading was queued; playback begins later in onPrepared.
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setDataSource(getActivity(), myUri);
            // Returns at once while the stream loads in the background; onPrepared below runs when
            // the player is ready.
            mediaPlayer.prepareAsync();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Starts the player that was prepared, not whichever the field holds now.
                    mp.start();

                    // The runnable reposts itself every 1000 ms until the next track replaces it
                    // or the view goes.
                    mHandler.removeCallbacksAndMessages(null);
                    // The first progress update runs through runOnUiThread, and each later one is
                    // reposted on mHandler every 1000 ms; a position of 7 000 ms reads "0:07".
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(mediaPlayer!=null){
                                // Reads the field rather than mp, so after a track change it
                                // reports the newest player.
                                songProgress.setText(milliSecondsToTimer(mediaPlayer.getCurrentPosition()));
                            }
                            mHandler.postDelayed(this, 1000);
                        }
                    });
                }
            });
        }
        catch (IOException e){
            // mediaPlayer is non-null here, since the constructor ran before the call that threw.
            e.printStackTrace();
            // A player that can't load is not kept.
            mediaPlayer.release();
            mediaPlayer = null;
            return false;
        }

        return true;
    }

    /**
     * Splits milliseconds into hours, minutes and seconds; hours appear only when non-zero and
     * minutes are not zero-padded, so 3 725 000 ms gives hours 1, minutes 2, seconds 5 and the
     * text "1:2:05".
     */
    public String milliSecondsToTimer(long milliseconds){
        String finalTimerString = "";
        String secondsString = "";

        int hours = (int)( milliseconds / (1000*60*60));
        // The remainder below one hour fits in an int, so casting before dividing cannot overflow:
        // 3 725 000 % 3 600 000 = 125 000, and 125 000 / 60 000 = 2.
        int minutes = (int)(milliseconds % (1000*60*60)) / (1000*60);
        // Continuing the example: 125 000 % 60 000 = 5 000, and 5 000 / 1 000 = 5 seconds.
        int seconds = (int) ((milliseconds % (1000*60*60)) % (1000*60) / 1000);

        if(hours > 0){
            finalTimerString = hours + ":";
        }

        //Pre-appending '0' for seconds < 10
        if (seconds < 10){
            secondsString = "0" + seconds;
        }else{
            secondsString = "" + seconds;
        }

        finalTimerString = finalTimerString + minutes + ":" + secondsString;
        return finalTimerString;
    }

    /**
     * Shows the message for Snackbar.LENGTH_LONG on the activity's content view, so the fragment
     * must be attached for getActivity() to supply that root.
     */
    private void showSnackbar(String message) {
        Snackbar.make(getActivity().findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG).show();
    }

    /**
     * True only when a default network exists and reports itself connected; a null network info
     * counts as offline. Like showSnackbar, it needs an attached activity.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
