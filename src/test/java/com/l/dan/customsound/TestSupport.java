package com.l.dan.customsound;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.AdapterView;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Shared steps of the job tests: the app's start, the user's "Allow", taps on grids and dialogs.
 */
class TestSupport {

    // As the splash does: this test's database, with its table.
    static void openDatabase() {
        PlaylistDatabase.open(RuntimeEnvironment.getApplication());
        PlaylistDatabase.createTableIfMissing();
    }

    static ActivityMain startMain() {
        openDatabase();
        return Robolectric.buildActivity(ActivityMain.class).setup().get();
    }

    static void grantStorage() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Lets an animated view (the drawer) come to rest, as the frames drawn meanwhile would.
    static void settle(View view) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        view.computeScroll();
        idle();
    }

    // The grid's own adapter, without its header row.
    static ListAdapter shown(Activity activity, int gridId) {
        return ((GridViewWithHeaderAndFooter) activity.findViewById(gridId)).getOriginalAdapter();
    }

    // A tap on the item at the given position of a grid's own adapter, below its header row.
    static void tapGridItem(GridViewWithHeaderAndFooter grid, int itemPosition, boolean longPress) {
        int position = 0;
        while (grid.getAdapter().getItem(position) != grid.getOriginalAdapter().getItem(itemPosition)) {
            position++;
        }
        long id = grid.getAdapter().getItemId(position);
        if (longPress) {
            grid.getOnItemLongClickListener().onItemLongClick(grid, null, position, id);
        } else {
            grid.performItemClick(null, position, id);
        }
        idle();
    }

    static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    // Taps a button (DialogInterface.BUTTON_POSITIVE and the like) of the latest alert dialog.
    static void tapDialogButton(int which) {
        Dialog dialog = latestDialog();
        if (dialog instanceof android.support.v7.app.AlertDialog) {
            ((android.support.v7.app.AlertDialog) dialog).getButton(which).performClick();
        } else {
            ((android.app.AlertDialog) dialog).getButton(which).performClick();
        }
        idle();
    }

    // Hands the result of a finished activity back to the one that started it, as the system does.
    static void returnResult(Activity caller, Intent started, Activity finished) {
        shadowOf(caller).receiveResult(started, shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        idle();
    }

    // A folder of the given files on external storage, each a second of sound to the media player.
    static File soundFolder(String... fileNames) throws IOException {
        File folder = new File(Environment.getExternalStorageDirectory(), "Sounds");
        folder.mkdirs();
        for (String name : fileNames) {
            File file = new File(folder, name);
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(name.getBytes());
            }
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                    Uri.parse(file.getPath())), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        return folder;
    }

    // A playlist of the folder in the given colour, opened on the sound page of a new main screen.
    static ActivityController<ActivityMain> openPlaylist(File folder, int colour) {
        grantStorage();
        openDatabase();
        PlaylistDatabase.insertPlaylist("Sounds", folder.getPath());
        PlaylistDatabase.setPlaylistColour(PlaylistDatabase.getAllPlaylists().get(0).getId(), colour);
        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
        tapGridItem((GridViewWithHeaderAndFooter) controller.get().findViewById(R.id.gridViewPlaylists), 0, false);
        return controller;
    }

    static List<String> soundNames(ActivityMain main) {
        ListAdapter sounds = shown(main, R.id.gridViewSounds);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < sounds.getCount(); i++) {
            names.add(((Sound) sounds.getItem(i)).getName());
        }
        return names;
    }

    static void tapSound(ActivityMain main, String name, boolean longPress) {
        tapGridItem((GridViewWithHeaderAndFooter) main.findViewById(R.id.gridViewSounds),
                soundNames(main).indexOf(name), longPress);
    }

    static List<String> drawerTitles(ActivityMain main) {
        ListAdapter drawer = ((ListView) main.findViewById(R.id.listViewDrawer)).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < drawer.getCount(); i++) {
            titles.add(((DrawerItem) drawer.getItem(i)).getTitle());
        }
        return titles;
    }

    static void chooseInDrawer(ActivityMain main, String title) {
        ListView drawer = main.findViewById(R.id.listViewDrawer);
        int row = drawerTitles(main).indexOf(title);
        drawer.performItemClick(null, row, drawer.getAdapter().getItemId(row));
        idle();
    }
}
