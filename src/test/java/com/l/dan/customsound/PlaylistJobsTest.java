/*
 * Robolectric tests cover playlists end to end: importing a folder through the directory chooser
 * or a result intent, renaming and deleting in edit mode, opening a playlist to show its sounds,
 * colouring it with ActivityColour, resetting all colours, and deleting one whose folder is gone.
 * Each flow starts activities for result and feeds the results back with returnResult or
 * receiveResult, then reads PlaylistDatabase and the shown adapters. The pref_playlist_edit flag,
 * set by the main screen's add and edit buttons, decides whether ActivityPlaylist opens the
 * chooser at once or waits for taps. tileColour reads a tile's colour from its layered background.
 */
package com.l.dan.customsound;

import static com.l.dan.customsound.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.github.danielnilsson9.colorpickerview.view.ColorPickerView;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import net.rdrei.android.dirchooser.DirectoryChooserActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PlaylistJobsTest {

    /**
     * The colour sits in the layer with id gradientDrawble inside layoutDivisionInner's
     * background; GradientDrawable.getColor returns a ColorStateList, so its default colour gives
     * the plain ARGB int that the assertions compare.
     */
    private static int tileColour(View tile) {
        LayerDrawable layers = (LayerDrawable) tile.findViewById(R.id.layoutDivisionInner).getBackground();
        return ((GradientDrawable) layers.findDrawableByLayerId(R.id.gradientDrawble)).getColor().getDefaultColor();
    }

    @Test
    public void importAFolderThroughTheDirectoryChooser() {
        ActivityMain main = startMain();
        grantStorage();
        File music = new File(Environment.getExternalStorageDirectory(), "Music");
        // mkdirs returns true only when it created the folder, so the chooser's Music row is the
        // one this test made.
        assertTrue(music.mkdirs());

        main.findViewById(R.id.btnAdd).performClick();
        // The add button clears the edit flag, so ActivityPlaylist opens in import mode.
        assertFalse(Prefs.loadBoolean("pref_playlist_edit", true, main));
        ShadowActivity.IntentForResult toPlaylists = shadowOf(main).getNextStartedActivityForResult();
        // The result must later come back under this same intent and request code for the main
        // screen to react to it.
        assertEquals(56, toPlaylists.requestCode);
        ActivityPlaylist playlists = Robolectric.buildActivity(ActivityPlaylist.class, toPlaylists.intent).setup().get();

        // permission granted: the chooser opens at once
        ShadowActivity.IntentForResult toChooser = shadowOf(playlists).getNextStartedActivityForResult();
        // Storage was granted above, so ActivityPlaylist starts the chooser straight from setup
        // without any tap.
        assertEquals(DirectoryChooserActivity.class.getName(), toChooser.intent.getComponent().getClassName());
        DirectoryChooserActivity chooser = Robolectric.buildActivity(DirectoryChooserActivity.class, toChooser.intent).setup().get();
        ListView folders = chooser.findViewById(net.rdrei.android.dirchooser.R.id.directoryList);
        int musicRow = -1;
        for (int i = 0; i < folders.getAdapter().getCount(); i++) {
            // The chooser orders folders by its own rules, so the row is found by name; musicRow
            // stays -1 if no row is called Music.
            if ("Music".equals(folders.getAdapter().getItem(i))) musicRow = i;
        }
        folders.performItemClick(null, musicRow, musicRow);
        chooser.findViewById(net.rdrei.android.dirchooser.R.id.btnConfirm).performClick();
        // Confirming finishes the chooser with the selected folder as its result, which
        // returnResult then delivers to ActivityPlaylist.
        assertTrue(chooser.isFinishing());
        returnResult(playlists, toChooser.intent, chooser);

        ListAdapter shown = shown(playlists, R.id.gridViewPlaylist);
        assertEquals(1, shown.getCount());
        assertEquals("Music", ((Category) shown.getItem(0)).getName());
        // The stored path is the folder's absolute path, and the name shown is its last segment.
        assertEquals(music.getAbsolutePath(), PlaylistDatabase.getDirectoryPath(((Category) shown.getItem(0)).getId()));

        playlists.finish();
        // Handing ActivityPlaylist's result back to the main screen makes it reload, so the new
        // playlist appears in its grid too.
        returnResult(main, toPlaylists.intent, playlists);
        assertEquals("Music", ((Category) shown(main, R.id.gridViewPlaylists).getItem(0)).getName());
    }

    @Test
    public void importNamesThePlaylistAfterTheLastPathSegment() {
        startMain();
        grantStorage();
        Prefs.saveBoolean("pref_playlist_edit", true, RuntimeEnvironment.getApplication());
        ActivityPlaylist playlists = Robolectric.buildActivity(ActivityPlaylist.class).setup().get();
        // With the edit flag true, opening ActivityPlaylist starts no chooser on its own.
        assertNull(shadowOf(playlists).getNextStartedActivityForResult());

        // the header's import button starts the same flow
        playlists.findViewById(R.id.btnImportPlaylist).performClick();
        Intent toChooser = shadowOf(playlists).getNextStartedActivityForResult().intent;
        // Result code 1 with selected_dir is the chosen-folder result; "/storage/Sounds" becomes a
        // playlist named Sounds.
        shadowOf(playlists).receiveResult(toChooser, 1, new Intent().putExtra("selected_dir", "/storage/Sounds"));
        // "/" has no last segment to take, so this playlist gets the name "Imported playlist".
        shadowOf(playlists).receiveResult(toChooser, 1, new Intent().putExtra("selected_dir", "/"));
        // A cancelled result carries no folder and adds nothing, so two playlists remain; the grid
        // lists "Imported playlist" first, not in the order the results arrived.
        shadowOf(playlists).receiveResult(toChooser, Activity.RESULT_CANCELED, null);

        ListAdapter shown = shown(playlists, R.id.gridViewPlaylist);
        assertEquals(2, shown.getCount());
        assertEquals("Imported playlist", ((Category) shown.getItem(0)).getName());
        assertEquals("Sounds", ((Category) shown.getItem(1)).getName());
    }

    @Test
    public void deniedStoragePermissionImportsNothing() {
        ActivityMain main = startMain();
        main.findViewById(R.id.btnAdd).performClick();
        Intent toPlaylists = shadowOf(main).getNextStartedActivityForResult().intent;
        ActivityPlaylist playlists = Robolectric.buildActivity(ActivityPlaylist.class, toPlaylists).setup().get();

        // Storage was never granted here, so no chooser starts; a dialog with the
        // read_permission_denied text shows instead and no row is stored.
        assertNull(shadowOf(playlists).getNextStartedActivityForResult());
        TextView message = latestDialog().findViewById(android.R.id.message);
        assertEquals(playlists.getString(R.string.read_permission_denied), message.getText().toString());
        assertTrue(PlaylistDatabase.getAllPlaylists().isEmpty());
    }

    /**
     * Joins the shown names with single spaces, for example "Alpha Bravo Gamma", so one assertion
     * checks contents and order together; trim drops the trailing space.
     */
    private static String names(ListAdapter adapter) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.append(((Category) adapter.getItem(i)).getName()).append(' ');
        }
        return names.toString().trim();
    }

    private static String dialogTitle() {
        // An appcompat AlertDialog shows its title in the view with the alertTitle id.
        return ((TextView) latestDialog().findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString();
    }

    @Test
    public void editRenamesOrDeletesThePlaylistThatWasTapped() {
        // The database is opened and filled before startMain, so the three playlists exist when
        // the main screen first loads.
        openDatabase();
        PlaylistDatabase.insertPlaylist("Alpha", "/a");
        PlaylistDatabase.insertPlaylist("Beta", "/b");
        PlaylistDatabase.insertPlaylist("Gamma", "/c");
        ActivityMain main = startMain();
        main.findViewById(R.id.btnEdit).performClick();
        // The edit button sets the flag that the add button clears.
        assertTrue(Prefs.loadBoolean("pref_playlist_edit", false, main));
        ActivityPlaylist playlists = Robolectric.buildActivity(ActivityPlaylist.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        // In edit mode no dialog appears until a tile is tapped.
        assertNull(latestDialog());
        GridViewWithHeaderAndFooter grid = playlists.findViewById(R.id.gridViewPlaylist);

        // Position 1 is Beta; the dialog's title names the playlist that was tapped.
        tapGridItem(grid, 1, false);
        assertEquals("Beta", dialogTitle());
        latestDialog().findViewById(R.id.rbRenamePlaylist).performClick();
        EditText name = latestDialog().findViewById(R.id.txtPlaylistName);
        // Choosing rename fills the name field with the current name.
        assertEquals("Beta", name.getText().toString());
        name.setText("Bravo");
        tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        // The rename shows at once in the grid, in Beta's old place.
        assertEquals("Alpha Bravo Gamma", names(shown(playlists, R.id.gridViewPlaylist)));

        // names are cut at 50 characters
        tapGridItem(grid, 2, false);
        latestDialog().findViewById(R.id.rbRenamePlaylist).performClick();
        name = latestDialog().findViewById(R.id.txtPlaylistName);
        // The typed text is 61 characters long; the field keeps only the first 50.
        name.setText("0123456789012345678901234567890123456789012345678901234567890");
        assertEquals(50, name.getText().length());
        // The negative button drops the rename, so the over-long name is never stored.
        tapDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Alpha Bravo Gamma", names(shown(playlists, R.id.gridViewPlaylist)));

        tapGridItem(grid, 0, false);
        latestDialog().findViewById(R.id.rbDeletePlaylist).performClick();
        // Delete asks for confirmation; the negative button keeps Alpha.
        tapDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Alpha Bravo Gamma", names(shown(playlists, R.id.gridViewPlaylist)));
        tapGridItem(grid, 0, false);
        latestDialog().findViewById(R.id.rbDeletePlaylist).performClick();
        tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        // The positive button deletes Alpha and the grid refreshes without it.
        assertEquals("Bravo Gamma", names(shown(playlists, R.id.gridViewPlaylist)));
    }

    @Test
    public void tappingAPlaylistOpensItsSounds() throws Exception {
        grantStorage();
        File bells = new File(Environment.getExternalStorageDirectory(), "Bells");
        assertTrue(bells.mkdirs());
        // Ding.mp3 is created empty; only its name matters for the sound list.
        assertTrue(new File(bells, "Ding.mp3").createNewFile());
        openDatabase();
        PlaylistDatabase.insertPlaylist("Bells", bells.getAbsolutePath());
        ActivityMain main = startMain();

        // A short tap on a playlist in the main grid switches the pager to the sounds page.
        tapGridItem((GridViewWithHeaderAndFooter) main.findViewById(R.id.gridViewPlaylists), 0, false);

        assertEquals(1, ((ViewPager) main.findViewById(R.id.container)).getCurrentItem());
        ListAdapter sounds = shown(main, R.id.gridViewSounds);
        assertEquals("Ding", ((Sound) sounds.getItem(0)).getName());
        int id = PlaylistDatabase.getAllPlaylists().get(0).getId();
        // The tapped playlist's id is saved as last_selected_category; the default of -1 would
        // show that nothing was saved.
        assertEquals(id, Prefs.loadInt("last_selected_category", -1, main));
    }

    @Test
    public void longPressColoursAPlaylist() {
        openDatabase();
        PlaylistDatabase.insertPlaylist("Bells", "/b");
        PlaylistDatabase.insertPlaylist("Horns", "/h");
        ActivityMain main = startMain();
        GridViewWithHeaderAndFooter grid = main.findViewById(R.id.gridViewPlaylists);

        // A long press opens ActivityColour for the pressed playlist with request code 55.
        tapGridItem(grid, 0, true);
        ShadowActivity.IntentForResult toColour = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(55, toColour.requestCode);
        ActivityColour colour = Robolectric.buildActivity(ActivityColour.class, toColour.intent).setup().get();
        TextView name = colour.findViewById(R.id.txtCategoryName);
        View preview = colour.findViewById(R.id.layoutDivisionInner);
        View oldPanel = colour.findViewById(R.id.colorpickerview__color_panel_old);
        View newPanel = colour.findViewById(R.id.colorpickerview__color_panel_new);
        ColorPickerView picker = colour.findViewById(R.id.colorpickerview__color_picker_view);
        assertEquals("Bells", name.getText().toString());
        // Both playlists start with colour 0xFF404040; the old panel and the preview tile show it,
        // and the name on this dark tile is white.
        assertEquals(0xFF404040, ((ColorDrawable) oldPanel.getBackground()).getColor());
        assertEquals(0xFF404040, tileColour(preview));
        assertEquals(Color.WHITE, name.getCurrentTextColor());

        // a light yellow: the text turns black
        touch(picker, picker.getWidth() / 6f, picker.getHeight() / 4f);
        // The colour is read back from the picker rather than worked out from the touch point; the
        // new panel and the preview both follow it.
        int picked = picker.getColor();
        assertEquals(picked, ((ColorDrawable) newPanel.getBackground()).getColor());
        assertEquals(picked, tileColour(preview));
        assertEquals(Color.BLACK, name.getCurrentTextColor());

        // Tapping the old panel brings back the original colour in the preview and the white text.
        oldPanel.performClick();
        assertEquals(0xFF404040, tileColour(preview));
        assertEquals(Color.WHITE, name.getCurrentTextColor());

        // The same touch point yields the same picked colour again before saving.
        touch(picker, picker.getWidth() / 6f, picker.getHeight() / 4f);
        colour.findViewById(R.id.btnSave).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(colour).getResultCode());
        // After RESULT_OK is returned, the main screen reloads; only the first tile takes the new
        // colour and the second keeps the default.
        returnResult(main, toColour.intent, colour);
        View first = shown(main, R.id.gridViewPlaylists).getView(0, null, grid);
        View second = shown(main, R.id.gridViewPlaylists).getView(1, null, grid);
        assertEquals(picked, tileColour(first));
        assertEquals(0xFF404040, tileColour(second));

        // Back stores nothing
        tapGridItem(grid, 1, true);
        colour = Robolectric.buildActivity(ActivityColour.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        picker = colour.findViewById(R.id.colorpickerview__color_picker_view);
        // A colour is picked, but Back returns RESULT_CANCELED and the second playlist's stored
        // colour stays at the default.
        touch(picker, picker.getWidth() / 2f, picker.getHeight() / 2f);
        colour.findViewById(R.id.btnBack).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(colour).getResultCode());
        assertEquals(0xFF404040, PlaylistDatabase.getAllPlaylists().get(1).getColour());
    }

    /**
     * Sends only an ACTION_DOWN at (x, y) with zero times and meta state; the tests rely on the
     * picker taking a colour from the down event alone, with no move or up.
     */
    private static void touch(View view, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
    }

    @Test
    public void resetColoursAsksThenSetsTheDefaultColour() {
        openDatabase();
        PlaylistDatabase.insertPlaylist("Bells", "/b");
        int id = PlaylistDatabase.getAllPlaylists().get(0).getId();
        // The colour is set to red in the database before the main screen loads, so the reset has
        // something to change.
        PlaylistDatabase.setPlaylistColour(id, Color.RED);
        ActivityMain main = startMain();
        chooseInDrawer(main, "Reset colours");
        tapDialogButton(DialogInterface.BUTTON_NEGATIVE);
        // The negative button cancels the reset and the colour stays red.
        assertEquals(Color.RED, PlaylistDatabase.getAllPlaylists().get(0).getColour());

        chooseInDrawer(main, "Reset colours");
        tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        // The positive button sets every playlist back to 0xFF404040, shows a toast, and redraws
        // the grid with the default colour.
        assertEquals(0xFF404040, PlaylistDatabase.getAllPlaylists().get(0).getColour());
        assertEquals(main.getString(R.string.reset_colours_successfully_toast), ShadowToast.getTextOfLatestToast());
        GridViewWithHeaderAndFooter grid = main.findViewById(R.id.gridViewPlaylists);
        assertEquals(0xFF404040, tileColour(shown(main, R.id.gridViewPlaylists).getView(0, null, grid)));
    }

    @Test
    public void aPlaylistWhoseFolderIsGoneCanBeDeleted() {
        // Storage is granted, so the failure comes from the missing folder and not from a
        // permission check.
        grantStorage();
        openDatabase();
        PlaylistDatabase.insertPlaylist("Gone", "/no/such/folder");
        ActivityMain main = startMain();
        GridViewWithHeaderAndFooter grid = main.findViewById(R.id.gridViewPlaylists);

        tapGridItem(grid, 0, false);
        // Tapping the playlist shows a dialog titled playlist_not_found instead of opening its
        // sounds.
        assertEquals(main.getString(R.string.playlist_not_found), dialogTitle());
        tapDialogButton(DialogInterface.BUTTON_NEGATIVE);
        // The negative button keeps the stored row.
        assertEquals(1, PlaylistDatabase.getAllPlaylists().size());

        tapGridItem(grid, 0, false);
        tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        // The positive button deletes the row, the grid empties, and the pager stays on the
        // playlists page.
        assertTrue(PlaylistDatabase.getAllPlaylists().isEmpty());
        assertEquals(0, shown(main, R.id.gridViewPlaylists).getCount());
        assertEquals(0, ((ViewPager) main.findViewById(R.id.container)).getCurrentItem());
    }
}
