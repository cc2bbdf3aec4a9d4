package com.l.dan.customsound;

// class for containing information about a playlist, as stored in the database
public class Category {

    private int id, colour;
    private String name;
    private String directoryPath;

    public Category(int id, String name, int colour, String directoryPath) {
        this.id = id;
        this.name = name;
        this.colour = colour;
        this.directoryPath = directoryPath;
    }

    // get database id of the playlist
    public int getId() {
        return id;
    }

    // get name of the playlist
    public String getName() {
        return name;
    }

    // get colour of the playlist
    public int getColour() {
        return colour;
    }
}
