/*
 * Shows every playlist as a coloured tile in a grid with a toolbar header, reading the rows from
 * PlaylistDatabase each time loadPlaylists runs. onCreateView inflates the layout and calls
 * setupGrid, which picks the column count, attaches the listeners and loads the data. Each tile's
 * item ID is the playlist's database ID. The tap listener passes that ID to
 * ActivityMain.showCategory. The long-press listener uses it to fetch the playlist, store its ID,
 * name and colour in Prefs, and start ActivityColour with request code 55.
 */
package com.l.dan.customsound;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import java.util.ArrayList;

/**
 * Handles the display of playlists on the grid
 */

public class PlaylistFragment extends Fragment {

    // UI
    private PlaylistAdapter adapter;
    private GridViewWithHeaderAndFooter gridView;

    /**
     * sectionOrder is stored in the arguments bundle under the key "0".
     */
    public static PlaylistFragment newInstance(int sectionOrder) {
        PlaylistFragment fragment = new PlaylistFragment();
        Bundle args = new Bundle();
        args.putInt("0", sectionOrder);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView
            (LayoutInflater inflater,
                    ViewGroup container,
                    Bundle savedInstanceState) {
        View rootview = inflater
                .inflate(R.layout.fragment_main, container, false);

        // Setup the grid
        View v = inflater.inflate(R.layout.view_maintoolbar, null);
        this.gridView = rootview.findViewById(R.id.gridViewPlaylists);
        // The toolbar view is placed in the grid as a header rather than as a tile, so it is not
        // part of the adapter's playlist list.
        this.gridView.addHeaderView(v);
        setupGrid();
        return rootview;
    }

    private void setupGrid() {
        // Adjust the number of columns based on the screen width and orientation
        int numColumns =
                ((getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ||
                  getContext().getResources().getConfiguration().screenWidthDp > 900)
                         ? 2
                         : 3);
        // Two columns in portrait or on screens wider than 900dp, otherwise three: a landscape
        // screen 700dp wide gets 3, and one 960dp wide gets 2.
        this.gridView.setNumColumns(numColumns);

        // Setup the listener for opening a category
        this.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id)
            {
                try {
                    // If the cast of getActivity() to ActivityMain or showCategory fails, the error is
                    // logged and the tap is ignored.
                    ActivityMain activity = (ActivityMain) getActivity();
                    // id comes from PlaylistAdapter.getItemId, so it is the playlist's ID in the
                    // database, not its grid position.
                    activity.showCategory((int) id);
                } catch (Exception ex) {
                    Log.d("FragmentMain", "Error assigning sound gridview: " + ex.toString());
                }
            }
        });

        // Setup the listener for changing a category's colour
        this.gridView.setOnItemLongClickListener(
                new AdapterView.OnItemLongClickListener() {

                    public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
                            long id)
                    {
                        // Reads the playlist fresh from the database rather than from the adapter;
                        // an ID with no row gives a Category with ID -1.
                        Category category = PlaylistDatabase.getPlaylist((int) id);
                        // Save the deatils into colour prefs
                        Prefs.saveInt("colour_category_id", category.getId(), getContext());
                        Prefs.saveString("colour_category_name", category.getName(), getContext());
                        Prefs.saveInt("colour_category_colour", category.getColour(), getContext());
                        // Launch this colour activity
                        Intent intent = new Intent(getActivity(), ActivityColour.class);
                        // startActivityForResult is called on the hosting activity, so request
                        // code 55 returns there and not to this fragment.
                        getActivity().startActivityForResult(intent, 55);
                        // Returning false reports the long press as not consumed.
                        return false;
                    }
                });

        // Load the categories
        loadPlaylists();
    }

    /**
     * Sets up the adapter and grid view using the list of categories.
     */
    public void loadPlaylists() {
        ArrayList<Category> playlists;
        // If the database cannot be opened the grid shows an empty list instead of querying a null
        // handle.
        if(PlaylistDatabase.ensureOpen(getContext()))
            playlists = PlaylistDatabase.getAllPlaylists(); else
            playlists = new ArrayList<>();

        // A new adapter is built on every call, so calling this again after the table changes
        // reloads the grid.
        adapter = new PlaylistAdapter(playlists);
        gridView.setAdapter(adapter);
    }

    /**
     * Backs the grid with a fixed list of Category objects in database name order; getItemId
     * exposes each playlist's database ID to the click listeners.
     */
    private class PlaylistAdapter extends BaseAdapter {
        private ArrayList<Category> categories = new ArrayList<>();
        private LayoutInflater inflater;

        public PlaylistAdapter(ArrayList<Category> categories) {
            this.categories = categories;
            this.inflater = (LayoutInflater) getActivity()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount() {
            return categories.size();
        }

        public Object getItem(int position) {
            return categories.get(position);
        }

        public long getItemId(int position) {
            return categories.get(position).getId();
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            Category category = categories.get(position);

            // A view scrolled out of sight can come back as convertView for reuse, so only a
            // missing one is inflated, and the colour and name are set again below.
            if(convertView == null) {
                convertView = inflater.inflate(R.layout.gv_item_category, null);
            }

            // Set the background colour
            RelativeLayout layoutDivision = convertView
                    .findViewById(R.id.layoutDivisionInner);
            if(layoutDivision != null) {
                try {
                    // mutate gives this view its own drawable state, so recolouring one tile does
                    // not change other tiles that share the same background resource.
                    LayerDrawable shape = (LayerDrawable)layoutDivision.getBackground().mutate();
                    GradientDrawable gradientDrawable = (GradientDrawable)shape
                            .findDrawableByLayerId(R.id.gradientDrawble);
                    // If the background is not the expected layer list holding a gradient, the
                    // exception is swallowed and the tile keeps the colour it already had.
                    gradientDrawable.setColor(category.getColour());
                } catch (Exception ex) {
                    // Colour not working, nothing
                }
            }

            TextView txtCategoryName = convertView.findViewById(R.id.txtCategoryName);
            if(txtCategoryName != null) {
                txtCategoryName.setText(category.getName());
                // The text colour is computed from the tile colour by Prefs.contrastTextColor.
                txtCategoryName.setTextColor(Prefs.contrastTextColor(category.getColour()));
            }

            return convertView;
        }
    }

}
