package com.l.dan.customsound;

// file extensions of the audio formats that MediaPlayer plays, listed as sounds
public class AudioExtensions {

    public static final String[] extensions = {"mp3", "ogg", "wav", "m4a", "aac", "flac"};
}
