package com.l.dan.customsound;

// class for containing information about a sound
public class Sound {

    private int id, category, color;
    private String name;
    private String extension;
    private boolean playing;

    public Sound(String name, int category, int color, String extension) {
        // generate an id from the file name
        this.id = name.hashCode();

        this.name = name;
        this.category = category;
        this.color = color;
        this.playing = false; // initially not playing
        this.extension = extension;
    }

    public int getId() {
        return id;
    }

    // get name of sound
    public String getName() {
        return name;
    }

    // get if sound is currenlty being played or not
    public boolean isPlaying() {
        return playing;
    }

    // set isPlaying
    public void setPlaying(boolean isPlaying) {
        playing = isPlaying;
    }

    // get color
    public int getColor() {
        return color;
    }

    // get file extension
    public String getExtension() {
        return extension;
    }
}
