/*
 * Robolectric tests cover the sounds page of an opened playlist: listing audio files, search,
 * ordering, MediaPlayer playback under each setting, looping, random play, resuming after a pause,
 * saving a sound as a device tone, and the settings screen. openPlaylist registers a
 * ShadowMediaPlayer create listener, so players records every player the app makes in order and
 * tests refer to them by index. Helpers read state back from the shown grid, the window flags,
 * player shadows and Prefs. chooseInDialog idles the main looper so the work a dialog choice posts
 * has run before any assertion.
 */
package com.l.dan.customsound;

import static com.l.dan.customsound.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.provider.MediaStore;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListAdapter;
import android.widget.RadioButton;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SoundJobsTest {

    /**
     * The colour given to the test playlist; every listed sound is expected to carry it.
     */
    private static final int COLOUR = 0xFF336699;

    // every MediaPlayer the app makes, oldest first
    private final List<MediaPlayer> players = new ArrayList<>();
    /**
     * Kept so tests can pause, resume or recreate the activity; main is refreshed from it after a
     * recreate.
     */
    private ActivityController<ActivityMain> controller;
    private ActivityMain main;
    private File folder;

    // A playlist of the given files (each a second long), opened on the sound page.
    private void openPlaylist(String... fileNames) throws IOException {
        // Set before any tap, so index 0 is always the first player the app creates in the test.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        folder = soundFolder(fileNames);
        controller = TestSupport.openPlaylist(folder, COLOUR);
        main = controller.get();
    }

    private List<String> soundNames() {
        return TestSupport.soundNames(main);
    }

    private void tapSound(String name, boolean longPress) {
        TestSupport.tapSound(main, name, longPress);
    }

    private boolean markedPlaying(String name) {
        GridViewWithHeaderAndFooter grid = main.findViewById(R.id.gridViewSounds);
        // A fresh tile is built for the sound's current grid position; indexOf gives -1 if the
        // name is not listed.
        View tile = shown(main, R.id.gridViewSounds).getView(soundNames().indexOf(name), null, grid);
        return tile.findViewById(R.id.imgPlaying).getVisibility() == View.VISIBLE;
    }

    private boolean screenKeptOn() {
        // FLAG_KEEP_SCREEN_ON is one bit among the window flags, so it is masked out and tested
        // for non-zero.
        return (main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    private boolean playing(int player) {
        // Only STARTED counts as playing; paused, stopped and completed players do not.
        return shadowOf(players.get(player)).getState() == ShadowMediaPlayer.State.STARTED;
    }

    private void chooseInDialog(int radioId) {
        ((RadioButton) latestDialog().findViewById(radioId)).performClick();
        // Runs what the radio click posted to the main looper, so the dialog's effect is visible
        // to the next line.
        idle();
    }

    @Test
    public void listsTheFolderAudioFilesByNameInThePlaylistColour() throws IOException {
        openPlaylist("alpha.mp3", "Sound 2.0.ogg", "Beta.WAV", "notes.txt", "noext");

        // Only lowercase extensions of listed formats count: Beta.WAV, notes.txt and noext are
        // left out. The name is cut at the last dot, so "Sound 2.0.ogg" shows as "Sound 2.0", and
        // the default order puts it before "alpha" because capital letters sort before small ones.
        assertEquals(Arrays.asList("Sound 2.0", "alpha"), soundNames());
        ListAdapter sounds = shown(main, R.id.gridViewSounds);
        for (int i = 0; i < sounds.getCount(); i++) {
            assertEquals(COLOUR, ((Sound) sounds.getItem(i)).getColor());
        }
    }

    @Test
    public void searchKeepsMatchingNamesAndSurvivesARebuild() throws IOException {
        openPlaylist("Bark.mp3", "Meow.mp3", "Moo.mp3");
        SearchView search = main.findViewById(R.id.svFilter);

        search.setQuery("mO", false);
        // Matching ignores case: "mO" finds Moo but not Meow or Bark.
        assertEquals(Arrays.asList("Moo"), soundNames());
        // An empty query brings every sound back.
        search.setQuery("", false);
        assertEquals(Arrays.asList("Bark", "Meow", "Moo"), soundNames());

        search.setQuery("ME", false);
        // recreate destroys and rebuilds the activity; the query and the list it filters both
        // survive.
        controller.recreate();
        main = controller.get();
        assertEquals("ME", ((SearchView) main.findViewById(R.id.svFilter)).getQuery().toString());
        assertEquals(Arrays.asList("Meow"), soundNames());
    }

    @Test
    public void orderByListsAToZOrZToA() throws IOException {
        openPlaylist("Bark.mp3", "Meow.mp3", "Moo.mp3");

        main.findViewById(R.id.btnOrderBy).performClick();
        // The radio ids read the opposite way to the result: rbNameDesc is checked while the list
        // runs A to Z.
        assertTrue(((RadioButton) latestDialog().findViewById(R.id.rbNameDesc)).isChecked());
        chooseInDialog(R.id.rbNameAsc);
        assertEquals(1, Prefs.loadInt("last_selected_order", 0, main));
        // Choosing rbNameAsc stores order 1 and lists the sounds Z to A.
        assertEquals(Arrays.asList("Moo", "Meow", "Bark"), soundNames());

        main.findViewById(R.id.btnOrderBy).performClick();
        assertTrue(((RadioButton) latestDialog().findViewById(R.id.rbNameAsc)).isChecked());
        chooseInDialog(R.id.rbNameDesc);
        assertEquals(Arrays.asList("Bark", "Meow", "Moo"), soundNames());
    }

    @Test
    public void tapPlaysTapAgainStopsAndTheButtonStopsAll() throws IOException {
        // An empty file that is listed but holds nothing, unlike the files soundFolder fills from
        // their names.
        assertTrue(new File(soundFolder(), "Mute.mp3").createNewFile());
        openPlaylist("Bark.mp3", "Meow.mp3");
        View fab = main.findViewById(R.id.fab);

        tapSound("Bark", false);
        assertTrue(playing(0));
        // A tap plays at volume 0.6, marks the tile, shows the floating button and keeps the
        // screen on.
        assertEquals(0.6f, shadowOf(players.get(0)).getLeftVolume(), 0.001f);
        assertTrue(markedPlaying("Bark"));
        assertEquals(View.VISIBLE, fab.getVisibility());
        assertTrue(screenKeptOn());

        // Toggle mode is on by default, so a second tap on a playing sound stops it and clears all
        // of these.
        tapSound("Bark", false);
        assertFalse(playing(0));
        assertFalse(markedPlaying("Bark"));
        assertEquals(View.GONE, fab.getVisibility());
        assertFalse(screenKeptOn());

        // several at once, then the floating button stops them all
        tapSound("Bark", false);
        tapSound("Meow", false);
        // Each tap makes a new player, so the stopped player 0 is not reused and these are players
        // 1 and 2.
        assertTrue(playing(1) && playing(2));
        fab.performClick();
        assertFalse(playing(1) || playing(2));
        assertFalse(markedPlaying("Bark") || markedPlaying("Meow"));
        assertEquals(View.GONE, fab.getVisibility());

        // a sound that ends by itself
        tapSound("Meow", false);
        // Each file lasts a second, so two seconds on the looper let the sound complete;
        // completion clears its mark and hides the button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(markedPlaying("Meow"));
        assertEquals(View.GONE, fab.getVisibility());

        // a file the player can't open leaves nothing playing, and a pause saves nothing
        tapSound("Mute", false);
        assertEquals(View.GONE, fab.getVisibility());
        controller.pause();
        // Nothing is playing when the activity pauses, so it stores a state count of 0.
        assertEquals(0, Prefs.loadInt("num_of_mp_states", -1, main));
    }

    @Test
    public void playbackFollowsTheSettings() throws IOException {
        openPlaylist("Bark.mp3", "Meow.mp3");
        Prefs.saveBoolean("toggle_enabled", false, main);
        // With toggle off a repeated tap adds a player, and with keep_alive off the screen flag is
        // never set.
        Prefs.saveBoolean("keep_alive", false, main);

        // a second tap plays a second copy
        tapSound("Bark", false);
        tapSound("Bark", false);
        assertTrue(playing(0) && playing(1));
        assertFalse(screenKeptOn());

        // one at a time: a new sound replaces the oldest
        Prefs.saveBoolean("multiple_enabled", false, main);
        tapSound("Meow", false);
        assertFalse(playing(0));
        // Players 1 and 2 both still play, so only the single oldest player is stopped.
        assertTrue(playing(1) && playing(2));

        Prefs.saveBoolean("intensity_enabled", true, main);
        tapSound("Bark", false);
        // With intensity on, the tap first asks for a level and makes no player until one is
        // chosen.
        assertEquals(3, players.size());
        chooseInDialog(R.id.rbIntensityHigh);
        // The high level plays the new player 3 at full volume.
        assertEquals(1.0f, shadowOf(players.get(3)).getLeftVolume(), 0.001f);
    }

    @Test
    public void longPressPlaysAsLoop() throws IOException {
        openPlaylist("Bark.mp3");

        tapSound("Bark", true);
        chooseInDialog(R.id.rbPlayAsLoop);
        // Five seconds is well past the one-second file, so the sound still playing shows it
        // loops.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        assertTrue(players.get(0).isLooping());
        assertTrue(playing(0));
        assertTrue(markedPlaying("Bark"));
    }

    @Test
    public void randomPlaysOneOfTheListedSounds() throws IOException {
        openPlaylist("Bark.mp3", "Meow.mp3");

        main.findViewById(R.id.btnRandom).performClick();
        assertEquals(1, players.size());
        assertTrue(playing(0));
        // Random play makes one player and records one selected sound.
        assertEquals(1, main.getSelectedSounds().size());

        ((SearchView) main.findViewById(R.id.svFilter)).setQuery("nothing", false);
        // With a filter that matches nothing, random play has no sound to choose and makes no
        // player.
        main.findViewById(R.id.btnRandom).performClick();
        assertEquals(1, players.size());
    }

    @Test
    public void soundsResumeOnlyAfterAShortPause() throws Exception {
        openPlaylist("Bark.mp3");
        tapSound("Bark", true);
        chooseInDialog(R.id.rbPlayAsLoop);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        int position = players.get(0).getCurrentPosition();
        // The looping player has advanced at least the 300 ms the looper ran.
        assertTrue(position >= 300);

        controller.pause();
        assertFalse(playing(0));
        controller.resume();
        idle();
        // Resuming makes a new player, index 1, rather than restarting the old one, and it starts
        // from the saved position.
        assertTrue(playing(1));
        assertEquals(position, players.get(1).getCurrentPosition());

        // the app reads the wall clock
        controller.pause();
        // Over a second of real time passes during this pause, and after resuming no new player is
        // made.
        Thread.sleep(1100);
        controller.resume();
        assertEquals(2, players.size());
    }

    /**
     * The media store as a device shows it to an app that targets SDK 28: it takes the file's path.
     * Robolectric's own refuses the path, as a device does for apps that target 29 and later.
     */
    public static class LegacyMediaStore extends ContentProvider {
        /**
         * Every row passed to insert, in order, so tests can read the values the app sent.
         */
        final List<ContentValues> inserted = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            inserted.add(values);
            // Appends the 1-based insert count to the URI, so the first insert yields an id of 1
            // and each later one a new id.
            return ContentUris.withAppendedId(uri, inserted.size());
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void saveAsToneCopiesTheFileIntoTheTonesFolder() throws IOException {
        // Registered under MediaStore.AUTHORITY, so the app's resolver inserts reach this provider
        // instead of Robolectric's own.
        LegacyMediaStore mediaStore = Robolectric.setupContentProvider(LegacyMediaStore.class, MediaStore.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        openPlaylist("Bark.mp3", "Meow.mp3");

        tapSound("Bark", true);
        chooseInDialog(R.id.rbSaveToDevice);
        // Long press, then save to device, then ringtones.
        chooseInDialog(R.id.rbSaveToRingtones);

        File tone = new File(Environment.getExternalStorageDirectory(), "CustomSoundTones/Bark.mp3");
        // soundFolder writes each file's name as its content, so matching bytes show the tone is a
        // copy of the source.
        assertEquals("Bark.mp3", new String(Files.readAllBytes(tone.toPath())));
        ContentValues values = mediaStore.inserted.get(0);
        // The row holds the tone's path in DATA and is flagged as ringtone, notification and alarm
        // alike, although only ringtones was chosen.
        assertEquals(tone.getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(values.getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE)
                && values.getAsBoolean(MediaStore.Audio.Media.IS_NOTIFICATION)
                && values.getAsBoolean(MediaStore.Audio.Media.IS_ALARM));
        assertEquals("Saved 'Bark' to default tones", ShadowToast.getTextOfLatestToast());

        // the file has gone
        assertTrue(new File(folder, "Meow.mp3").delete());
        tapSound("Meow", true);
        chooseInDialog(R.id.rbSaveToDevice);
        chooseInDialog(R.id.rbSaveToAlarms);
        // With the source file deleted, saving fails with the unable_to_save_tone toast.
        assertEquals(main.getString(R.string.unable_to_save_tone), ShadowToast.getTextOfLatestToast());

        // no storage
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        tapSound("Bark", true);
        chooseInDialog(R.id.rbSaveToDevice);
        chooseInDialog(R.id.rbSaveToNotifications);
        // With storage removed, the save stops with the external_storage_fail toast.
        assertEquals(main.getString(R.string.external_storage_fail), ShadowToast.getTextOfLatestToast());

        // permission denied: no choice is offered
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tapSound("Bark", true);
        chooseInDialog(R.id.rbSaveToDevice);
        // Without write permission the second dialog never opens, and the provider still holds
        // only the first insert.
        assertNull(latestDialog().findViewById(R.id.rbSaveToRingtones));
        assertEquals(1, mediaStore.inserted.size());
    }

    @Test
    public void settingsShowAndStoreTheFourChoices() {
        ActivitySettings settings = Robolectric.buildActivity(ActivitySettings.class).setup().get();
        String[] keys = {"pref_sound_volume", "pref_multiple_mode", "pref_toggle_mode", "pref_keep_alive"};
        // Volume starts unchecked; multiple, toggle and keep-alive start checked.
        boolean[] defaults = {false, true, true, true};
        for (int i = 0; i < keys.length; i++) {
            assertEquals(defaults[i], ((CheckBoxPreference) settings.findPreference(keys[i])).isChecked());
        }

        // Clicking rows 0 and 3 flips the volume and keep-alive boxes; their values are stored
        // under intensity_enabled and keep_alive, not under the preference keys.
        settings.getListView().performItemClick(null, 0, 0);
        settings.getListView().performItemClick(null, 3, 3);
        assertTrue(Prefs.loadBoolean("intensity_enabled", false, settings));
        assertFalse(Prefs.loadBoolean("keep_alive", true, settings));

        settings = Robolectric.buildActivity(ActivitySettings.class).setup().get();
        // A new settings activity reads back the stored choice, so the volume box is now checked.
        assertTrue(((CheckBoxPreference) settings.findPreference("pref_sound_volume")).isChecked());
    }
}
