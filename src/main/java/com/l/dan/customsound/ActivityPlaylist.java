/*
 * Lists playlist categories from PlaylistDatabase in a grid with an import button in its header,
 * and lets the user create, rename, delete or import playlists. Importing runs as a chain: a
 * storage permission request, then a directory chooser started for a result, then onActivityResult
 * inserts a playlist named after the chosen folder. Tapping a grid item opens an options dialog
 * that leads to the rename dialog or to a delete confirmation. Each change first checks
 * PlaylistDatabase.ensureOpen and then calls reloadGrid, which builds a fresh adapter from the
 * database contents.
 */
package com.l.dan.customsound;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import java.util.ArrayList;

import net.rdrei.android.dirchooser.DirectoryChooserActivity;
import net.rdrei.android.dirchooser.DirectoryChooserConfig;

/**
 * Shows the playlists and lets the user import, rename or delete them.
 *
 */
public class ActivityPlaylist extends AppCompatActivity {

	private PlaylistAdapter adapter;
	private GridViewWithHeaderAndFooter playlistGrid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_playlist);

		View header = getLayoutInflater().inflate(R.layout.view_playlist_add, null);

		ImageButton btnImportPlaylist = header
				.findViewById(R.id.btnImportPlaylist);

		btnImportPlaylist.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				requestStoragePermission();

			}
		});
		playlistGrid = findViewById(R.id.gridViewPlaylist);
		playlistGrid.addHeaderView(header);
		setupGrid();

		// When pref_playlist_edit is false, the import flow starts as soon as the screen opens,
		// without waiting for the header button.
		if (!Prefs.loadBoolean("pref_playlist_edit", true, this)) {
			requestStoragePermission();
		}

	}

	/**
	 * Open rename/create dialog box
	 * 
	 * @param playlistName
	 */
	private void showNameDialog(String playlistName, final int playlistId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				this);
		builder.setTitle(R.string.playlist_enter_playlist_name);

		View linearlayout = getLayoutInflater().inflate(
				R.layout.dialog_playlist_name, null);
		builder.setView(linearlayout);

		final EditText editText = linearlayout
				.findViewById(R.id.txtPlaylistName);

		// Playlist names are limited to 50 characters
		editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
				50) });

		editText.setHint(playlistName);
		editText.setText(playlistName);
		editText.requestFocus();
		// A negative id puts the dialog in create mode, and an id of zero or more renames that
		// playlist. The create handler also cancels the dialog explicitly.
		if (playlistId > -1) {
			builder.setPositiveButton(R.string.playlist_rename,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int id) {
							if (PlaylistDatabase
									.ensureOpen(getApplicationContext())) {
								// The name is taken exactly as typed, so an empty string is passed
								// on if the user clears the field.
								PlaylistDatabase.renamePlaylist(playlistId,
										editText.getText().toString());
								reloadGrid();
							}
						}
					});

		} else {
			builder.setPositiveButton(R.string.playlist_create, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					createPlaylist(editText.getText().toString());
					dialog.cancel();
				}
			});
		}
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

		builder.show();
	}

	/**
	 * Delete a playlist after a confirmation dialog
	 * 
	 * @param playlistId
	 */
	private void confirmDelete(final int playlistId) {
		AlertDialog.Builder confirm = new AlertDialog.Builder(ActivityPlaylist.this);
		confirm.setCancelable(true);

		confirm.setTitle(getString(R.string.playlist_edit_delete));
		confirm.setMessage(R.string.delete_playlist_are_you_sure);
		confirm.setPositiveButton(getString(R.string.playlist_edit_delete),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (PlaylistDatabase
								.ensureOpen(getApplicationContext())) {
							PlaylistDatabase.deletePlaylist(playlistId);
							reloadGrid();
						}
					}
				});

		// The empty handler still shows a cancel button. With setCancelable(true), the dialog also
		// closes on back.
		confirm.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int paramInt) {

			}
		});

		confirm.show();
	}

	/**
	 * Add a new empty playlist category
	 * 
	 * @param playlistName
	 */
	private void createPlaylist(String playlistName) {
		if (PlaylistDatabase.ensureOpen(getApplicationContext())) {
			// Passes null where an import passes the selected folder path.
			PlaylistDatabase.insertPlaylist(playlistName, null);
			reloadGrid();
		}
	}

	/**
	 * Modify options for the chosen playlist(Rename or delete)
	 * 
	 * @param category
	 */
	private void showCategoryOptions(final Category category) {

		// The radio buttons act as menu items: each click opens the follow-up dialog and dismisses
		// this one.
		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		
		dialog.setTitle(category.getName());
		View linearlayout = getLayoutInflater().inflate(
				R.layout.dialog_playlist_edit, null);
		dialog.setView(linearlayout);

		RadioButton rbRenamePlaylist = linearlayout
				.findViewById(R.id.rbRenamePlaylist);
		RadioButton rbDeletePlaylist = linearlayout
				.findViewById(R.id.rbDeletePlaylist);


		if (rbRenamePlaylist != null) {

			rbRenamePlaylist.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showNameDialog(category.getName(), category.getId());
					dialog.dismiss();
				}

			});
		}
		if (rbDeletePlaylist != null) {

			rbDeletePlaylist.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					confirmDelete(category.getId());
					dialog.dismiss();
				}

			});

		}

		dialog.show();
	}

	private void setupGrid() {

		// Every branch sets one column, so the grid is single-column in any orientation and at any
		// width.
		int columns = 1;
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
				|| getApplicationContext().getResources()
						.getConfiguration().screenWidthDp <= 900) {
			columns = 1;
		} else {
			columns = 1;

		}

		playlistGrid.setNumColumns(columns);

		playlistGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(final AdapterView<?> parent, View v,
					int position, long id) {
				try {
					// The adapter position is shifted by one before the lookup. Any exception from
					// the lookup or from the cast to Category is caught and ignored, so a click
					// that maps to no category does nothing.
					Category selectedCategory = ((Category) parent
							.getItemAtPosition(position + 1));
					showCategoryOptions(selectedCategory);
				} catch (Exception e) {
				}

			}

		});

		reloadGrid();

	}

	/**
	 * Reload grid with database data
	 */
	private void reloadGrid() {
		// If the database cannot be opened, the grid gets an empty list rather than keeping its
		// old adapter.
		final ArrayList<Category> categories = (PlaylistDatabase
				.ensureOpen(getApplicationContext()) ? PlaylistDatabase
				.getAllPlaylists() : new ArrayList<Category>());
		adapter = new PlaylistAdapter(categories);
		playlistGrid.setAdapter(adapter);
	}

	private void requestStoragePermission() {
		// Only a grant continues to the directory chooser. A denial does nothing here beyond what
		// the rationale and denied messages configured below provide.
		PermissionListener permissionlistener = new PermissionListener() {
			@Override
			public void onPermissionGranted() {
				openDirectoryChooser();
			}

			@Override
			public void onPermissionDenied(ArrayList<String> deniedPermissions) {
			}

		};

		TedPermission
				.with(ActivityPlaylist.this)
				.setPermissionListener(permissionlistener)
				.setRationaleMessage(R.string.read_permission_rationale)
				.setDeniedMessage(R.string.read_permission_denied)
				.setGotoSettingButtonText(R.string.settings)
				.setPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE })
				.check();

	}

	private void openDirectoryChooser() {

		final Intent chooserIntent = new Intent(ActivityPlaylist.this,
				DirectoryChooserActivity.class);

		// The chooser starts at the external storage root and offers an editable default name for
		// creating a new folder.
		final DirectoryChooserConfig config = DirectoryChooserConfig
				.builder()
				.newDirectoryName(getString(R.string.default_new_directory))
				.allowNewDirectoryNameModification(true)
				.initialDirectory(Environment.getExternalStorageDirectory()
						.getPath())
				.build();

		chooserIntent.putExtra(DirectoryChooserActivity.EXTRA_CONFIG, config);

		// Request code 100 identifies the directory chooser result
		startActivityForResult(chooserIntent, 100);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 100) {
			// Only a selected directory is handled. Cancelling the chooser, or any other result
			// code, leaves the database untouched.
			if (resultCode == DirectoryChooserActivity.RESULT_CODE_DIR_SELECTED) {

				String selectedFolder = data
						.getStringExtra(DirectoryChooserActivity.RESULT_SELECTED_DIR);

				// The playlist is named after the last path segment: /storage/emulated/0/Music
				// splits into a leading empty string plus four parts, and yields Music. A trailing
				// slash does no harm because split drops trailing empty strings. The path / splits
				// into an empty array, so the default imported name is used.
				String[] categoryParts = selectedFolder.split("/");
				String playlistName = (categoryParts.length) > 0 ? categoryParts[categoryParts.length - 1]
						: getString(R.string.imported_playlist_default_name);

				if (PlaylistDatabase.ensureOpen(getApplicationContext())) {
					PlaylistDatabase.insertPlaylist(playlistName,
							selectedFolder);
					reloadGrid();
				}
			}
		}
	}

	private class PlaylistAdapter extends BaseAdapter {

		/**
		 * The constructor replaces this initial empty list, keeping a reference to the caller's
		 * list rather than copying it.
		 */
		private ArrayList<Category> items = new ArrayList<Category>();
		private LayoutInflater inflater = (LayoutInflater) ActivityPlaylist.this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		public PlaylistAdapter(ArrayList<Category> copyList) {
			items = copyList;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int id) {
			// Returns the category's database id rather than the position, so item ids follow the
			// stored rows.
			return items.get(id).getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			Category currentCategory = items.get(position);

			// Recycled views are reused as they are, and only their colour, name and text colour
			// are rewritten. Any field set for one item must therefore be set for every item.
			if (convertView == null)
				convertView = inflater.inflate(
						R.layout.gv_item_category, null);

			RelativeLayout divisionLayout = convertView
					.findViewById(R.id.layoutDivisionInner);

			if (divisionLayout != null) {
				try {
					// mutate gives this view's background its own drawable state, so setting one
					// tile's colour does not recolour other tiles that share the same resource. A
					// background of the wrong type is ignored by the catch.
					GradientDrawable s = (GradientDrawable) ((LayerDrawable) divisionLayout
							.getBackground().mutate())
							.findDrawableByLayerId(R.id.gradientDrawble);
					s.setColor(currentCategory.getColour());
				} catch (Exception e) {
				}

			}

			TextView categoryNameView = convertView
					.findViewById(R.id.txtCategoryName);
			if (categoryNameView != null) {
				categoryNameView.setText(currentCategory.getName());
				categoryNameView.setTextColor(Prefs
						.contrastTextColor(currentCategory.getColour()));
			}

			return convertView;
		}

	}
}
