/*
 * Builds ActivitySplash, follows the ActivityMain intent it starts, and prints the started class,
 * every drawer title, the current pager page and each playlist name to standard output. It asserts
 * nothing, so it fails only if building an activity or a cast throws.
 */
package com.l.dan.customsound;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ListAdapter;
import android.widget.ListView;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * README's start command: starts the app in Robolectric as a launcher does and prints what the
 * main screen shows. Its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() {
        ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
        // The splash has to run its full setup before its started intent is queued, just as in
        // AppStartTest.
        Intent next = shadowOf(splash).getNextStartedActivity();
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class, next).setup().get();

        System.out.println("Started " + next.getComponent().getShortClassName());
        ListAdapter drawer = ((ListView) main.findViewById(R.id.listViewDrawer)).getAdapter();
        for (int i = 0; i < drawer.getCount(); i++) {
            System.out.println("Drawer: " + ((DrawerItem) drawer.getItem(i)).getTitle());
        }
        ViewPager pager = main.findViewById(R.id.container);
        // getOriginalAdapter returns the adapter the app set on the grid, whose items are Category
        // objects, so the count and the casts below work on playlists alone.
        ListAdapter playlists = ((GridViewWithHeaderAndFooter) main.findViewById(R.id.gridViewPlaylists))
                .getOriginalAdapter();
        // For a fresh install with no playlists this prints a count of 0 and the loop below prints
        // nothing.
        System.out.println("Page " + pager.getCurrentItem() + ": the playlists, " + playlists.getCount());
        for (int i = 0; i < playlists.getCount(); i++) {
            System.out.println("Playlist: " + ((Category) playlists.getItem(i)).getName());
        }
    }
}
