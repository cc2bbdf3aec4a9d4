/*
 * One Robolectric test follows a cold start: ActivitySplash finishes after opening the playlist
 * database and starting ActivityMain, and that started intent is then used to build the main
 * screen. It checks that the playlists page is shown first and that the drawer lists its eight
 * entries in a fixed order, each with an icon.
 */
package com.l.dan.customsound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void splashOpensTheDatabaseAndLeadsToTheMainScreen() {
        // setup runs create, start and resume, so by the next line the splash has already done its
        // work and finished.
        ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();

        assertTrue(splash.isFinishing());
        // the table exists: a playlist can be stored and read back
        PlaylistDatabase.insertPlaylist("Music", "/sdcard/Music");
        // Storing a row and reading it back shows that the splash created the playlist table.
        assertEquals("Music", PlaylistDatabase.getAllPlaylists().get(0).getName());

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(ActivityMain.class.getName(), next.getComponent().getClassName());
        // The main screen is built from the exact intent the splash sent, so any extras it carries
        // reach ActivityMain as they would on a device.
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class, next).setup().get();

        assertEquals(0, ((ViewPager) main.findViewById(R.id.container)).getCurrentItem());
        PlaylistFragment playlists = (PlaylistFragment) main.getSupportFragmentManager().getFragments().get(0);
        assertTrue(playlists.isVisible());

        ListAdapter drawer = ((ListView) main.findViewById(R.id.listViewDrawer)).getAdapter();
        List<String> expected = Arrays.asList("About", "Settings", "Unlock widgets", "Remove ads",
                "Rate this app", "Share", "More soundboards", "Reset colours");
        // The count is checked first, so a missing or extra row fails before the loop compares
        // titles position by position.
        assertEquals(expected.size(), drawer.getCount());
        for (int i = 0; i < drawer.getCount(); i++) {
            DrawerItem item = (DrawerItem) drawer.getItem(i);
            assertEquals(expected.get(i), item.getTitle());
            // Resource ids are never 0, so a non-zero iconRes shows each row has an icon set.
            assertNotEquals(0, item.getIconRes());
        }
    }
}
