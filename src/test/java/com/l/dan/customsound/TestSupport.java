package com.l.dan.customsound;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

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
}
