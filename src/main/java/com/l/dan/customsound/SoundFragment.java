package com.l.dan.customsound;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Random;

// fragment that shows the list of sounds
public class SoundFragment extends Fragment {

    /**
     * Created in setupGridView, which then also sets the click and long-click listeners and the
     * adapter.
     */
    private GridViewWithHeaderAndFooter gridView; // grid of sound items
    private SoundAdapter adapter; // adapter for the sound items
    private SearchView searchView; // searchview shown as grid header

    // factory method, stores sectionOrder in the arguments under the key "1"
    public static SoundFragment newInstance(int sectionOrder) {
        SoundFragment fragment = new SoundFragment();
        Bundle args = new Bundle();
        args.putInt("1", sectionOrder);
        fragment.setArguments(args);
        return fragment;
    }

    // inflate the fragment layout and the search header
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_sound, container, false);

        // inflate searchview
        View v = inflater.inflate(R.layout.view_soundtoolbar, null);
        searchView = v.findViewById(R.id.svFilter);

        // init gridview, and add the searchview as a header
        gridView = rootView.findViewById(R.id.gridViewSounds);
        gridView.addHeaderView(v);

        // Runs only after gridView and searchView are assigned, because it checks both for null
        // and skips the listeners, adapter and styling when either is missing.
        setupGridView();

        return rootView;
    }

    private void setupGridView() {
        // set columns based on device orientation
        int columns = 3;
        // Wide landscape screens (over 900dp) keep 3 columns and only gain padding. Landscape
        // phones get 5. For example, at density 2.0 the padding is 8px on top, right and bottom,
        // and left stays 0.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // portrait mode
            columns = 3;
        } else {
            // landscape mode
            if (getContext().getResources().getConfiguration().screenWidthDp > 900)  // checks whether it's a tablet or not
            {
                //tablets / landscape mode
                final float scale = getResources().getDisplayMetrics().density;

                if (gridView != null) {
                    gridView.setPadding(0, (int) (4 * scale), (int) (4 * scale), (int) (4 * scale));
                }
            } else {
                // phones / landscape mode
                columns = 5;
            }
        }

        if (gridView != null) {
            // set number of columns
            gridView.setNumColumns(columns);

            // click listener
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The grid position is used directly as the index into the adapter's sound
                    // list.
                    adapter.playSoundAt(position);
                }
            });

            // long click listener
            gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long l) {
                    adapter.showSoundOptions(position);
                    return false;
                }
            });

            // adapter for sounds
            adapter = new SoundAdapter();
            // The adapter has to exist before applyFilter below, because loading ends by handing
            // the sound list to it.
            gridView.setAdapter(adapter);

            // initially load playlist
            applyFilter(Prefs.loadInt("last_selected_category", -1, getContext()), "", Prefs.loadString("last_selected_directory", "", getContext()));

            if (searchView != null) {
                // setup searchview and style its text field
                searchView.setOnQueryTextListener(queryListener);
                // This walks the SearchView's internal children by fixed index: child 0, then
                // child 2, then child 1, then child 0. The casts only hold while SearchView keeps
                // exactly that layout.
                LinearLayout linearLayout1 = (LinearLayout) searchView.getChildAt(0);
                LinearLayout linearLayout2 = (LinearLayout) linearLayout1.getChildAt(2);
                LinearLayout linearLayout3 = (LinearLayout) linearLayout2.getChildAt(1);
                AutoCompleteTextView autoComplete = (AutoCompleteTextView) linearLayout3.getChildAt(0);

                autoComplete.setTextSize(20);
                autoComplete.setTextColor(Color.WHITE);
                // The hint is wrapped in a font tag so that it shows in grey while the typed text
                // is white.
                searchView.setQueryHint(Html.fromHtml("<font color = #b3b3b3>" + getResources().getString(R.string.search_hint) + "</font>"));
            }
        }
    }

    // filter listener
    SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            // filter text has been submitted
            applyFilter(Prefs.loadInt("last_selected_category", -1, getContext()), query, Prefs.loadString("last_selected_directory", "", getContext()));
            // Submitting and changing the text both reload the folder with the same category and
            // directory. Returning false leaves the SearchView's own handling in place.
            return false;
        }

        @Override
        public boolean onQueryTextChange(String query) {
            // changed text
            applyFilter(Prefs.loadInt("last_selected_category", -1, getContext()), query, Prefs.loadString("last_selected_directory", "", getContext()));
            // Runs on every keystroke, so each change re-lists the directory on disk.
            return false;
        }
    };

    // filter results based on search filter and apply it
    public void applyFilter(int playlistId, String filter, String directory) {
        // -1 means no category is selected. In that case nothing is saved and nothing is loaded.
        if (playlistId != -1) {
            // a null filter resets the searchview without triggering the listener
            if (!(filter != null || searchView == null)) {
                searchView.setOnQueryTextListener(null);
                searchView.setQuery("", false);
                searchView.setIconified(true);
                searchView.setOnQueryTextListener(queryListener);
            }

            // save last selected playlist and directory
            Prefs.saveInt("last_selected_category", playlistId, getContext());
            Prefs.saveString("last_selected_directory", directory, getContext());

            // check permissions and load files
            checkPermissionAndLoad(playlistId, filter, Prefs.loadInt("last_selected_order", 0, getContext()), directory);
        }
    }

    // start a random sound
    public void playRandomSound() {
        adapter.playRandomSound();
    }

    // mark a single sound as playing or stopped
    public void setSoundPlaying(int soundId, boolean isPlaying) {
        if (adapter != null) {
            adapter.setSoundPlayingById(soundId, isPlaying);
        }
    }

    // mark multiple sounds as playing or stopped
    public void setSoundsPlaying(ArrayList<Integer> soundIds, boolean isPlaying) {
        if (adapter != null) {
            adapter.setSoundsPlayingByIds(soundIds, isPlaying);
        }
    }

    // request WRITE_EXTERNAL_STORAGE permission
    private void checkPermissionAndLoad(final int playlistId, final String filter, final int sortOrder, final String directory) {
        // Files are loaded only from the granted callback. When permission is denied, the grid
        // keeps the list it already shows.
        PermissionListener permissionlistener = new PermissionListener() {
            @Override
            public void onPermissionGranted() {
                loadSoundFiles(playlistId, filter, sortOrder, directory);
            }

            @Override
            public void onPermissionDenied(ArrayList<String> deniedPermissions) {
                return; // permission denied
            }

        };

        TedPermission.with(getActivity())
                .setPermissionListener(permissionlistener)
                .setRationaleMessage(R.string.read_permission_rationale)
                .setDeniedMessage(R.string.read_permission_denied)
                .setGotoSettingButtonText(R.string.settings)
                .setPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})
                .check(); // after acquiring permission, the sounds will be loaded
    }

    // get audio files
    private void loadSoundFiles(final int playlistId, final String filter, final int sortOrder, String directory) {
        // create file list for given path
        ArrayList<Sound> files = new ArrayList<>();

        File path = new File(directory);
        if (path.exists()) {
            // apply filter, based on file name, file extension and filter text
            File[] found = path.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    boolean validFileName = true;
                    boolean validExtension = false;

                    // A null filter accepts every name. The filter is matched against the full
                    // file name, extension included, so typing "ogg" keeps every .ogg file.
                    if (filter != null) {
                        // has filename the filter string in it?
                        if (!filename.toLowerCase().contains(filter.toLowerCase())) {
                            validFileName = false;
                        }
                    }

                    for (int i = 0; i < AudioExtensions.extensions.length; ++i) {
                        String extension = AudioExtensions.extensions[i];
                        // The extension match is case-sensitive, unlike the name filter.
                        if (filename.endsWith("." + extension)) {
                            // is file extension in the list of allowed extensions?
                            validExtension = true;
                            break;
                        }
                    }
                    return validFileName && validExtension;
                }
            });

            // listFiles gives null for a path that is not a readable folder
            if (found == null) {
                found = new File[0];
            }

            // apply sorting
            if (sortOrder == 1) {
                // reverse order
                Arrays.sort(found, Collections.reverseOrder());
            } else {
                // default
                Arrays.sort(found);
            }

            // generate a list of sounds, based on the found files
            int color = 0;
            // The colour is read once for the whole list. It stays 0 if the database cannot be
            // opened.
            if (PlaylistDatabase.ensureOpen(getContext())) {
                // get color from database once for all items
                color = PlaylistDatabase.getCustomColour(playlistId);
            }
            for (int i = 0; i < found.length; i++) {
                // Holds the full file name until the extension is split off below.
                String fileNameWithoutExtension = found[i].getName();

                // get extension and name
                String extension;
                // Names without a dot give a single part and are skipped. Joining all parts but
                // the last restores the name exactly: "Soundboard 2.0.ogg" becomes "Soundboard
                // 2.0" with extension "ogg".
                String[] split = fileNameWithoutExtension.split("\\.");
                if (split.length >= 2) {
                    // the filename itself can contain dots,
                    // eg: Soundboard 2.0.ogg => split[0] = "Soundboard 2", split[1] = "0", split[2] = "ogg"

                    // get extension (last item in array)
                    extension = split[split.length - 1];

                    // remove extension and get original name (join all parts except the last one with a dot)
                    fileNameWithoutExtension = android.text.TextUtils.join(".", Arrays.copyOf(split, split.length - 1));

                    Sound sound = new Sound(fileNameWithoutExtension, playlistId, color, extension);
                    files.add(sound);
                }
            }
        }
        else
        {
            // path doesn't exist, show dialog
            showPlaylistNotFound(playlistId);
        }

        // mark sounds that are currently playing
        for (int i : ((ActivityMain) getActivity()).getSelectedSounds()) {
            for (Sound s : files) {
                if (s.getId() == i) {
                    s.setPlaying(true);
                    break;
                }
            }
        }

        // give adapter a list of the sounds, so that it can be used to display them
        adapter.setSounds(files, directory);
    }


    // show a dialog saying that the directory could not be found anymore
    private void showPlaylistNotFound(final int playlistId)
    {
        // create a new dialog
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        // make the dialog cancelable
        dialog.setCancelable(true);

        // set title and message
        dialog.setTitle(R.string.playlist_not_found);
        dialog.setMessage(R.string.playlist_not_found_summary);

        // create delete button
        dialog.setPositiveButton(getString(R.string.playlist_edit_delete), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // try opening the database
                if (PlaylistDatabase.ensureOpen(getContext())) {
                    // remove category from database
                    PlaylistDatabase.deletePlaylist(playlistId);

                    ActivityMain activity = (ActivityMain) getActivity();

                    // refresh fragments
                    activity.refreshFragments(true, false);

                    // fallback to first page
                    activity.showFirstPage();
                }
            }
        });

        // create cancel button
        dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                return;
            }
        });
        dialog.show();
    }

    // reinitialize the filter based on the saved state, after the fragment is being reloaded.
    // if this is not done, then the filter would have to be typed again
    @SuppressLint("RestrictedApi")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Restores only when a saved state exists. The key matches the one written when the state
        // is saved below.
        if (!(searchView == null || savedInstanceState == null)) {
            String searchFilterText = savedInstanceState.getString("filter_text");
            if (searchFilterText != null) {
                searchView.setIconified(false); // show it
                searchView.setQuery(searchFilterText, true);
                searchView.clearFocus();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle out)
    {
        super.onSaveInstanceState(out);
        // An empty query is not saved, so after a reload the search view stays as it is.
        if (!(searchView == null || searchView.getQuery().toString().equals("")))
        {
            out.putString("filter_text", searchView.getQuery().toString()); // save search filter text
        }
    }

    // adapter for the sounds. holds the shown sounds and the current directory
    private class SoundAdapter extends BaseAdapter {

        private LayoutInflater inflater; // required for inflating the button layout
        private ArrayList<Sound> sounds; // list of currently shown sounds
        private String folder; // current directory

        // constructor
        public SoundAdapter() {
            sounds = new ArrayList<>(); // keep list of sounds
            inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE); // get inflater for sound item layout
        }

        // set the list of sounds that should be shown
        public void setSounds(ArrayList<Sound> sounds, String folder) {
            this.sounds = sounds;
            this.folder = folder;
            // Invalidated rather than changed, because the whole list and folder are replaced.
            notifyDataSetInvalidated(); // reload
        }

        @Override
        public int getCount() {
            return sounds.size();
        }

        @Override
        public Object getItem(int i) {
            return sounds.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The item id is the position, not the sound id.
            return i;
        }


        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            final Sound s = sounds.get(i);

            // inflate view if it isn't recycled
            if (view == null) {
                view = inflater.inflate(R.layout.gv_item_sound, null);
            }

            // set color, if needed
            RelativeLayout layoutDivisionInner = view.findViewById(R.id.layoutDivisionInner);
            if (layoutDivisionInner != null) {
                // Any failure here, such as a background that is not a LayerDrawable with that
                // layer, is ignored and leaves the drawable's current colour.
                try {
                    LayerDrawable itemLayer = (LayerDrawable) layoutDivisionInner.getBackground().mutate();
                    GradientDrawable gradientDrawable = (GradientDrawable) itemLayer.findDrawableByLayerId(R.id.gradientDrawble);
                    gradientDrawable.setColor(s.getColor());
                } catch (Exception e) {

                }
            }

            // set name
            TextView name = view.findViewById(R.id.txtSoundName);
            if (name != null) {
                name.setText(s.getName());
                // The text colour is chosen from the background's brightness, so names stay
                // readable on light and dark colours.
                name.setTextColor(Prefs.contrastTextColor(s.getColor()));
            }

            // ensure playing animation is shown, if sound is playing
            ImageView imgPlaying = view.findViewById(R.id.imgPlaying);
            if (imgPlaying != null) {
                if (s.isPlaying()) {
                    imgPlaying.setColorFilter(s.getColor() - 0x44000000);
                    imgPlaying.setVisibility(View.VISIBLE);
                } else {
                    // Must be hidden explicitly, because a recycled view may still show the
                    // indicator from an earlier sound.
                    imgPlaying.setVisibility(View.GONE);
                }
            }

            return view;
        }

        // start playing a sound
        private void playSound(int id, String name, boolean isLoop, String extension) {
            FragmentActivity activity = getActivity();

            // let the activity handle the main part
            if (activity instanceof ActivityMain)
                ((ActivityMain) activity).playSound(id, name, isLoop, extension, folder);
        }

        // start playing the sound at the given position, not looped
        public void playSoundAt(int index) {
            playSound(sounds.get(index).getId(), sounds.get(index).getName(), false, sounds.get(index).getExtension());
        }

        // findout if the sound is inside this list and return its index, returns -1 if couldn't be find
        public int indexOfSoundId(int id) {
            // Linear scan that returns the first match, or -1 when the id is not in the shown
            // list.
            int index = -1;
            for (int i = 0; i < sounds.size(); i++) {
                if (sounds.get(i).getId() == id) {
                    index = i;
                    break; // stop search
                }
            }

            return index;
        }

        // start a random sound
        public void playRandomSound() {
            // only pick a sound if there is at least one
            if (sounds.size() > 0) {
                // get random button
                playSoundAt((new Random()).nextInt(sounds.size()));
            }
        }

        // start or stop playing the sound animation
        public void setSoundPlayingById(int id, boolean isPlaying) {
            // search for sound with id
            int index = indexOfSoundId(id);
            // Refreshes only when the state actually changes, which avoids redrawing the whole
            // grid.
            if (index > -1 && isPlaying != sounds.get(index).isPlaying()) {
                // got it
                sounds.get(index).setPlaying(isPlaying);
                notifyDataSetChanged(); // update
            }
        }

        public void setSoundsPlayingByIds(ArrayList<Integer> ids, boolean isPlaying) {
            boolean shouldRefresh = false;

            // search for sounds with ids
            for (int id : ids) {
                int index = indexOfSoundId(id);
                if (index > -1 && isPlaying != sounds.get(index).isPlaying()) {
                    // got it
                    sounds.get(index).setPlaying(isPlaying);
                    shouldRefresh = true;
                }
            }

            // A single refresh covers the whole batch, instead of one per id.
            if (shouldRefresh) {
                notifyDataSetChanged(); // update
            }
        }

        // show option after long pressing the sound item
        public void showSoundOptions(int index) {
            // get sound
            final Sound sound = sounds.get(index);

            // create a new dialog
            AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
            final AlertDialog theDialog = dialog.create();

            // get sound name for title
            theDialog.setTitle(sound.getName());

            // inflate custom dialog layout
            View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_sound_long_press, null);
            theDialog.setView(view);

            // option buttons
            RadioButton saveToDevice = view.findViewById(R.id.rbSaveToDevice);
            RadioButton assignToWidget = view.findViewById(R.id.rbAssignToWidget);
            RadioButton loop = view.findViewById(R.id.rbPlayAsLoop);

            if (saveToDevice != null) {
                saveToDevice.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // save sound to device
                            ActivityMain mainActivity = (ActivityMain)  getActivity(); // get access to activity
                            // Failures, such as a host that is not ActivityMain, are logged. The
                            // dialog is closed in either case.
                            mainActivity.requestWritePermission(sound.getName(), folder, sound.getExtension()); // save the file
                        } catch (Exception e) {
                            Log.d("FragmentSound", "Error saving sound to device: " + e.toString());
                        }
                        theDialog.dismiss();
                    }
                });
            }

            if (assignToWidget != null) {
                assignToWidget.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // start setup for widget
                            ActivityMain mainActivity = (ActivityMain)  getActivity(); // get access to activity
                            mainActivity.setupWidget(sound, folder); // start setting up widget
                        } catch (Exception e) {
                            Log.d("FragmentSound", "Error creating widget: " + e.toString());
                        }
                        theDialog.dismiss();
                    }
                });
            }

            if (loop != null) {
                loop.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // start this sound as looping
                        if (adapter != null)
                            adapter.playSound(sound.getId(), sound.getName(), true, sound.getExtension());
                        theDialog.dismiss();
                    }
                });
            }

            // show dialog
            theDialog.show();

        }
    }
}
