package com.l.dan.customsound;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Iterator;

// class that keeps track of mediaplayer objects, so they can be stopped later
public class PlaybackManager {

    private ActivityMain activity;
    private View indicator;
    /**
     * Kept in start order, so index 0 is always the oldest player still held.
     */
    private ArrayList<Player> players;

    public PlaybackManager(ActivityMain activity, View indicator) {
        players = new ArrayList<>(); // create new list, to store the data

        // set activity and indicator
        this.activity = activity;
        this.indicator = indicator;
    }

    // stop the first playing sound, then start playing a new sound
    public void playNew(Context context, int id, String name, boolean isLoop, float volume, String extension, String directory) {
        // Only the oldest player is stopped. Any others keep playing alongside the new one.
        if (players.size() > 0) {
            // Released before removal, so that removePlayer can tell the activity the id stopped
            // if no other player with that id remains.
            players.get(0).release();
            removePlayer(players.get(0));
        }

        // A resume position of -1 starts playback from the beginning.
        new Player(context, id, name, isLoop, -1, volume, extension, directory);

        if (players.size() > 0) {
            showIndicator();
        }
    }

    // start playing without stopping other sounds
    public void addPlayer(Context context, int id, String name, boolean isLoop, float volume, String extension, String directory) {
        new Player(context, id, name, isLoop, -1, volume, extension, directory);
        if (players.size() > 0) {
            showIndicator();
        }
    }

    // stops sounds with id. returns false if a matching sound was stopped while mustHaveStopped is false,
    // otherwise true
    public boolean stopById(int id, boolean mustHaveStopped, boolean canStopMultiple) {
        boolean stopped = true;
        // When canStopMultiple is false, no player is examined and true is returned.
        if (canStopMultiple) {
            // search through list of players and remove all objects with the id
            Iterator<Player> iterator = players.iterator();
            while (iterator.hasNext()) {
                Player p = iterator.next(); // get player
                if (p.getId() == id) {

                    if (mustHaveStopped)
                        stopped = true;
                    else
                        stopped = false;

                    p.release();
                    // Removed through the iterator so the list can change during the loop.
                    // removePlayer(null) then only hides the indicator once the list is empty.
                    iterator.remove();
                    removePlayer(null);
                }
            }
        }

        return stopped;
    }

    // stop all sounds
    public ArrayList<Integer> stopAll() {
        ArrayList<Integer> stoppedSounds = new ArrayList<>(); // keep track of sounds that were stopped

        // The activity is not told about each id here; the caller gets the list instead. An id
        // appears once per player, so it can repeat.
        Iterator<Player> iterator = players.iterator();
        while (iterator.hasNext()) {
            Player p = iterator.next();
            stoppedSounds.add(p.getId()); // add stopped player to list of stopped sounds
            p.release();
            iterator.remove();
        }
        hideIndicator();

        return stoppedSounds; // return list of stopped sounds
    }

    // get list of all ids of the current players
    public ArrayList<Integer> getPlayingIds() {
        ArrayList<Integer> list = new ArrayList<>();

        for(Player p: players) {
            list.add(p.getId());
        }

        return list;
    }


    // remove player from list and inform the activity that the sound was stopped, if no other
    // player with the same id is left
    public void removePlayer(Player player) {
        if (player != null) {
            int id = player.getId();

            // remove player
            players.remove(player);

            // check if this id is still in the list, if not, then tell activity that the sound stopped
            boolean stillInList = false;
            Iterator<Player> iterator = players.iterator();
            while (iterator.hasNext()) {
                Player p = iterator.next(); // get player
                if (p.getId() == id) {
                    stillInList = true;
                    break;
                }
            }
            if (!stillInList) {
                activity.setItemSelected(id, false);
            }
        }

        if (players.size() == 0) {
            hideIndicator();
        }
    }

    // show an indicator that a sound is currently playing
    private void showIndicator() {
        if (indicator != null)
            indicator.setVisibility(View.VISIBLE);

        // keep screen on, if enabled
        if (activity != null) {
            // Keeps the screen on unless "keep_alive" is explicitly turned off.
            if (Prefs.loadBoolean("keep_alive", true, activity)) {
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
    }

    // hide the playing indicator
    private void hideIndicator() {
        if (indicator != null) {
            indicator.setVisibility(View.GONE);

        }

        if (activity != null) {
            // Cleared whatever the "keep_alive" setting is, once nothing is playing.
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    // save the state of all currently started sounds, so it can be restored later
    public ArrayList<SoundState> saveState() {
        // Positions are read before stopAll releases the players. A released MediaPlayer can no
        // longer report its position.
        ArrayList<SoundState> soundStates = new ArrayList<>(); // keep track of what's playing
        for (Player p : players) {
            // keep track of playing sounds
            soundStates.add(new SoundState(p.getId(), p.getName(), p.isLooping(), p.getPosition(), p.getVolume(),
                    p.getExtension(), p.getPath()));
        }

        // Saving is not read-only: afterwards nothing plays and the list is empty.
        stopAll(); // stop all sounds and empty list

        return soundStates; // return list for saving it
    }

    // restore state, start sounds
    public void restoreState(Context context, ArrayList<SoundState> states) {
        if (players.size() > 0) {
            stopAll();
        }

        // Each sound resumes at its saved position with its saved loop flag and volume.
        for (SoundState s : states) {
            // start sounds
            new Player(context, s.getId(), s.getName(), s.isLooping(), s.getPosition(), s.getVolume(),
                    s.getExtension(), s.getPath());
        }

        if (players.size() > 0) {
            showIndicator();
        }
    }

    // class that handles the creation, playback and looping of a mediaplayer
    private class Player {

        private MediaPlayer mediaPlayer;
        private int id;
        private String name;
        private boolean looping;
        private float volume;
        private String extension;
        private String path;

        public Player(Context context, int id, String name, boolean shouldLoop, int resumeAt, float volume, String extension, String directory) {
            // get and store information
            this.id = id;
            this.name = name;
            this.looping = shouldLoop;
            this.volume = volume;
            this.extension = extension;
            this.path = directory;
            // Listed before creation, so that a player that fails below removes itself again.
            players.add(this);

            try {
                // try creating new mediaplayer
                mediaPlayer = MediaPlayer.create(context, Uri.parse(directory + "/" + name + "." + extension));
                // -1 is the "no resume" marker. A saved position of 0 still seeks, to the start.
                if (resumeAt != -1) {
                    // set playback location to the resume position
                    mediaPlayer.seekTo(resumeAt);
                }
                mediaPlayer.setVolume(volume, volume); // apply volume
                startPlayback(); // start playing
            } catch (Exception e) {
                // error, stop and remove it
                stopAndRemove();
            }
        }

        private void startPlayback() {
            // Looping players have no completion listener, so they stay in the list until they are
            // stopped explicitly.
            if (looping) {
                // keep playing when end is reached
                mediaPlayer.setLooping(true);
            } else {
                // set listener, so release can be called when playback has ended
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // A player that finished on its own releases itself and leaves the list.
                        stopAndRemove();
                    }
                });
            }

            mediaPlayer.start();
        }


        // returns id of sound given to the constructor
        public int getId() {
            return id;
        }

        // returns name of sound given to the constructor
        private String getName() {
            return name;
        }

        // returns wether this sound should loop
        private boolean isLooping() {
            return looping;
        }

        private int getPosition() {
            // Must run before release(); a released MediaPlayer throws IllegalStateException here.
            return mediaPlayer.getCurrentPosition();
        }

        private float getVolume() {
            return volume;
        }

        public String getExtension() {
            return extension;
        }

        public String getPath() {
            return path;
        }

        // release the mediaplayer
        private void release() {
            // mediaPlayer is null when creation failed.
            if (mediaPlayer != null) {
                mediaPlayer.release();
            }
        }

        // stop this player
        private void stopAndRemove() {
            release();
            PlaybackManager.this.removePlayer(this);
        }
    }

    public static class SoundState {

        private int id;
        private String name;
        private boolean looping;
        private int position;
        private float volume;
        private String extension;
        private String path;

        // initiate this sound
        public SoundState(int id, String name, boolean looping, int position, float volume, String extension, String path) {
            this.id = id;
            this.name = name;
            this.looping = looping;
            this.position = position;
            this.volume = volume;
            this.extension = extension;
            this.path = path;
        }

        // returns id of sound given to the constructor
        public int getId() {
            return id;
        }

        // returns name of sound given to the constructor
        public String getName() {
            return name;
        }

        // returns wether this sound should loop
        public boolean isLooping() {
            return looping;
        }

        public int getPosition() {
            return position;
        }

        public float getVolume() {
            return volume;
        }

        public String getExtension() {
            return extension;
        }

        public String getPath() {
            return path;
        }
    }
}
