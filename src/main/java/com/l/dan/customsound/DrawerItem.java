package com.l.dan.customsound;

// class for containing one entry of the navigation drawer
public class DrawerItem {

    private int id, iconRes;
    private String title;

    public DrawerItem(int id, String title, int iconRes) {
        this.id = id;
        this.title = title;
        this.iconRes = iconRes;
    }

    // get id, which decides the action of the entry
    public int getId() {
        return id;
    }

    // get title shown in the drawer
    public String getTitle() {
        return title;
    }

    // get drawable resource of the icon
    public int getIconRes() {
        return iconRes;
    }
}
