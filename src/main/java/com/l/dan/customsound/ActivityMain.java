/*
 * Runs the main screen of a soundboard: a two-page pager with playlists and sounds, a navigation
 * drawer, a stop button, a banner ad and in-app purchases. A tap on a sound goes through
 * playSound, which asks the PlaybackManager whether to start or stop, may ask for a volume, then
 * starts a player and updates the sound page's selection marks. Purchase state lives in Prefs
 * under "remove_ads" and "unlock_widgets"; billing callbacks write those flags, and onCreate and
 * setupDrawer read them to decide on ads and drawer items. The player is created lazily by
 * initPlayer after fab is found, and its sounds are saved to Prefs in onPause and restored in
 * onResume within a one-second window. Pages are reached through the pager adapter's record of
 * created fragments, so calls that touch an unbuilt page skip that work or log it.
 */
package com.l.dan.customsound;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;

import hotchemi.android.rate.AppRate;
import hotchemi.android.rate.OnClickButtonListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Implements the billing handler so the billing processor built in onCreate reports
 * initialization, purchases and errors back to this activity.
 */
public class ActivityMain extends android.support.v7.app.AppCompatActivity implements BillingProcessor.IBillingHandler {

    // Fragment Pager
    private SectionsPagerAdapter pagerAdapter;
    /**
     * Holds two pages: index 0 is the playlist page and index 1 the sound page, the indices every
     * getFragment call in this class relies on.
     */
    private ViewPager pager;
    // End Fragment Pager

    // Drawer
    private DrawerLayout drawerLayout;

    /**
     * Becomes null once hideAd destroys it; after that showAd does nothing, since it only acts on
     * a non-null view, until onCreate looks the view up again.
     */
    private AdView adView;

    // Floating Action Button
    private FloatingActionButton fab;

    // Playback Manager
    private PlaybackManager player;

    // In App Billing
    private BillingProcessor billingProcessor;

    /**
     * Set only in onBillingInitialized; until then both purchase methods show a toast instead of
     * starting a purchase.
     */
    private boolean billingReady = false;

    // Billing is ready: sync stored purchase flags with the billing state
    @Override
    public void onBillingInitialized() {
        billingReady = true;

        // Collects whether any flag needed syncing, so the drawer is rebuilt at most once at the
        // end.
        boolean refreshNeeded = false;

        // A purchase reported by billing wins: the flag is set and the ad hidden. Otherwise a
        // stored true flag with no purchase behind it is reset, e.g. stored true but not purchased
        // becomes false, showAd is called and the rebuilt drawer offers the ad-removal item again.
        if (this.billingProcessor.isPurchased("remove_ads")) {
            Prefs.saveBoolean("remove_ads", true, getApplicationContext());

            hideAd();

            refreshNeeded = true;
        } else if (Prefs.loadBoolean("remove_ads", false, getApplicationContext())) {
            Prefs.saveBoolean("remove_ads", false, getApplicationContext());

            showAd();

            refreshNeeded = true;
        }

        // Same sync for widgets; there is no view to change, only the drawer entry and the flag
        // that setupWidget checks.
        if (this.billingProcessor.isPurchased("unlock_widgets")) {
            Prefs.saveBoolean("unlock_widgets", true, getApplicationContext());

            refreshNeeded = true;
        } else if (Prefs.loadBoolean("unlock_widgets", false, getApplicationContext())) {
            Prefs.saveBoolean("unlock_widgets", false, getApplicationContext());

            refreshNeeded = true;
        }

        // setupDrawer reads the flags just written, so the purchase entries are added or dropped
        // to match them.
        if (refreshNeeded) {
            setupDrawer();
        }
    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {
    }

    @Override
    public void onPurchaseHistoryRestored() {
    }

    /**
     * Called after a finished purchase; the flag is stored before setupDrawer so the rebuilt list
     * no longer offers the bought item. Any other product id is ignored.
     */
    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        if (productId.equals("remove_ads")) {
            Prefs.saveBoolean("remove_ads", true, getApplicationContext());

            hideAd();
            setupDrawer();

            Toast.makeText(getApplicationContext(), R.string.ads_removed_toast, Toast.LENGTH_LONG).show();
        } else if (productId.equals("unlock_widgets")) {
            Prefs.saveBoolean("unlock_widgets", true, getApplicationContext());

            setupDrawer();

            Toast.makeText(getApplicationContext(), R.string.widgets_unlocked_toast, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Starts the ad-removal purchase only once billing is ready; the result returns through
     * onActivityResult and then onProductPurchased.
     */
    private void purchaseRemoveAds() {
        if (!this.billingReady) {
            Toast.makeText(getApplicationContext(), R.string.inapp_billing_not_available, Toast.LENGTH_SHORT).show();

            return;
        }

        this.billingProcessor.purchase(ActivityMain.this, "remove_ads");
    }

    /**
     * Same guard as purchaseRemoveAds for the widget product; setupWidget also lands here while
     * widgets are still locked.
     */
    private void purchaseUnlockWidgets() {
        if (!this.billingReady) {
            Toast.makeText(getApplicationContext(), R.string.inapp_billing_not_available, Toast.LENGTH_SHORT).show();

            return;
        }

        this.billingProcessor.purchase(ActivityMain.this, "unlock_widgets");
    }

    // Advertisement
    public void showAd() {
        // Makes the banner visible and requests a fresh ad on each call.
        if (adView != null) {
            adView.setVisibility(View.VISIBLE);

            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }
    }

    /**
     * Hides and destroys the banner and drops the reference, so onResume, onPause and onDestroy
     * skip it afterwards.
     */
    public void hideAd() {
        if (adView != null) {
            adView.setVisibility(View.GONE);
            adView.destroy();
            adView = null;
        }
    }

    /// Activity Events

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Views come first: initViews finds fab, which initPlayer later hands to PlaybackManager,
        // and builds the drawer from the stored flags.
        this.initViews();

        // Started after the views exist because its callbacks rebuild the drawer through
        // setupDrawer.
        this.billingProcessor = new BillingProcessor(this, getString(R.string.iap_id), ActivityMain.this);
        this.billingProcessor.initialize();

        this.billingProcessor.getPurchaseTransactionDetails("remove_ads");
        this.billingProcessor.getPurchaseTransactionDetails("unlock_widgets");

        // Start AdMob
        this.adView = this.findViewById(R.id.adView);
        // Ads follow the stored flag at start; onBillingInitialized corrects the flag, and the ad,
        // if billing reports otherwise.
        if (!Prefs.loadBoolean("remove_ads", false, getApplicationContext())) {
            this.showAd();
        }

        // Initialize Rate This App Dialog
        AppRate.with(this)
                .setInstallDays(5)
                .setLaunchTimes(5)
                .setRemindInterval(2)
                .setShowLaterButton(true)
                .setDebug(false)
                .setOnClickButtonListener(new OnClickButtonListener() {
                    @Override
                    public void onClickButton(int rating) {
                        // Only the positive button calls rateApp.
                        if (rating == DialogInterface.BUTTON_POSITIVE) {
                            Prefs.rateApp(getApplicationContext());
                        }
                    }
                })
                .monitor();
        // Shows the rating prompt only when the thresholds configured above are met: 5 days since
        // install, 5 launches and a 2-day reminder interval.
        AppRate.showRateDialogIfMeetsConditions(ActivityMain.this);

        // Created last so the fab reference passed to the player is already set.
        this.initPlayer();
    }

    private void initPlayer() {
        // Lazy and idempotent: each method that uses the player calls this first, and an existing
        // instance is never replaced.
        if (this.player == null) {
            this.player = new PlaybackManager(ActivityMain.this, fab);
        }
    }

    private void initViews() {
        // Initialize Fragments Pager
        this.setupPager();

        // Setup Drawer
        this.setupDrawer();

        // The stop button starts hidden; its click stops all sounds and hides it again.
        this.fab = findViewById(R.id.fab);
        if (fab != null) {
            fab.setVisibility(View.GONE);

            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    stopSound();

                    v.setVisibility(View.GONE);
                }
            });
        }
    }

    private void setupPager() {
        // The adapter gets the application context, which it uses only to read the screen width
        // for page sizes.
        this.pagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager(), getApplicationContext());
        this.pager = findViewById(R.id.container);
        this.pager.setAdapter(this.pagerAdapter);
    }

    private void setupDrawer() {
        // Called from initViews and again after purchase changes; each call builds a fresh item
        // list and a new adapter that replaces the previous one.
        this.drawerLayout = findViewById(R.id.layoutDrawer);

        Resources res = getResources();
        String package_name = getPackageName();

        // Clicks are routed by item id, not row position, so the order here (widgets 4 before ads
        // 3) and the optional items can change without breaking onDrawerItemSelected.
        ArrayList<DrawerItem> items = new ArrayList<>();

        items.add(new DrawerItem(1, getString(R.string.about),
                res.getIdentifier("ic_info_white_48dp", "drawable", package_name)));

        // Settings Drawer Item
        items.add(new DrawerItem(2, getString(R.string.di_settings),
                res.getIdentifier("ic_settings_white_48dp", "drawable", package_name)));

        // Purchase items appear only while their flag is false, so the list has six items with
        // both bought, otherwise seven or eight.
        if (!Prefs.loadBoolean("unlock_widgets", false, getApplicationContext())) {
            items.add(new DrawerItem(4, getString(R.string.unlock_widgets),
                    res.getIdentifier("ic_widgets_white_48dp", "drawable", package_name)));
        }

        if (!Prefs.loadBoolean("remove_ads", false, getApplicationContext())) {
            items.add(new DrawerItem(3, getString(R.string.remove_ads),
                    res.getIdentifier("ic_block_white_48dp", "drawable", package_name)));
        }

        items.add(new DrawerItem(5, getString(R.string.rate_this_app),
                res.getIdentifier("ic_rate_review_white_48dp", "drawable", package_name)));

        items.add(new DrawerItem(6, "Share",
                res.getIdentifier("ic_share_white_48dp", "drawable", package_name)));

        // More Soundboards
        items.add(new DrawerItem(7, getString(R.string.more_soundboards),
                res.getIdentifier("ic_more_white_48dp", "drawable", package_name)));

        // Reset Colours Drawer Item
        items.add(new DrawerItem(8, getString(R.string.reset_colours),
                res.getIdentifier("ic_format_color_reset_white_48dp", "drawable", package_name)));

        // Set ListView properties
        ListView lvDrawer = findViewById(R.id.listViewDrawer);
        // The id argument comes from DrawerAdapter.getItemId, which returns the DrawerItem id
        // rather than the row position.
        lvDrawer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onDrawerItemSelected((int)id);
            }
        });

        lvDrawer.setAdapter(new DrawerAdapter(items));
    }
    /// End Activity Events

    /// Drawer Items
    private void onDrawerItemSelected(int itemId) {
        // An id with no case falls through the switch; the drawer is closed after every selection.
        switch (itemId) {
            // About
            case 1:
                Intent i = new Intent(ActivityMain.this, ActivityAbout.class);
                startActivity(i);

                break;
            // Open Settings View
            case 2:
                i = new Intent(ActivityMain.this, ActivitySettings.class);
                startActivity(i);

                break;
            // Purchase Remove Ads
            case 3:
                this.purchaseRemoveAds();

                break;
            // Purchase Unlock Widgets
            case 4:
                this.purchaseUnlockWidgets();

                break;
            // Rate This App
            case 5: {
                Prefs.rateApp(getApplicationContext());
                break;
            }
            // Share App
            case 6: {
                Prefs.shareApp(getApplicationContext());
                break;
            }
            // More Soundboards
            case 7: {
                Prefs.openDeveloperPage(getApplicationContext());
                break;
            }
            // Open Reset Colours Dialog
            case 8: {
                this.showResetColoursDialog();
                break;
            }
        }

        drawerLayout.closeDrawer(Gravity.START);
    }

    /**
     * Asks before clearing custom colours; the negative button or a tap outside the dialog leaves
     * the database untouched.
     */
    private void showResetColoursDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(ActivityMain.this);
        builder.setCancelable(true); // cancel dialog by clicking under dialogue
        builder.setTitle(getString(R.string.reset_colours));
        builder.setMessage(R.string.reset_colours_are_you_sure);

        // Add action buttons to dialog - 1 positive and 1 negative
        builder.setPositiveButton(getString(R.string.reset_colours), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Acts only when the database opens; otherwise nothing is cleared and no toast is
                // shown.
                if (PlaylistDatabase.ensureOpen(getApplicationContext())) {
                    // Reset colours in database
                    PlaylistDatabase.clearCustomColours();

                    Toast
                            .makeText(getApplicationContext(), R.string.reset_colours_successfully_toast, Toast.LENGTH_LONG)
                            .show();

                    // Reset all fragment contents as colours have changed
                    refreshFragments(true, true);
                }
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.show();
    }
    /// End Drawer Items

    /// Button Event Handler
    private void openPlaylist(boolean edit_mode) {
        // The edit mode travels through Prefs rather than the intent: true from btnEdit, false
        // from btnAdd. Request code 56 is matched in onActivityResult, which reloads the playlists
        // whatever the result.
        Prefs.saveBoolean("pref_playlist_edit", edit_mode, this.getApplicationContext());

        startActivityForResult(new Intent(ActivityMain.this, ActivityPlaylist.class), 56);
    }

    /**
     * Entry point for a tap on a sound. The selection mark is set as soon as the intensity step
     * begins, so it is already set while the intensity dialog is still open.
     */
    public void playSound(final int soundId, final String soundName, final boolean isLooping,
                          final String ext, final String dirPath) {
        this.initPlayer();

        boolean toggleEnabled = Prefs.loadBoolean("toggle_enabled", true, getApplicationContext());

        // A true result starts the sound and marks its grid item selected. A false result only
        // marks it unselected. toggleEnabled defaults to true when never set.
        boolean startSound = this.player.stopById(soundId, isLooping, toggleEnabled);

        if (startSound) {
            // Show Intensity Dialog or simply play with the default volume

            this.showIntensityDialog(soundId, soundName, isLooping, ext, dirPath);

            // Update items selected
            this.setItemSelected(soundId, true);
        } else {
            // Update items selected
            this.setItemSelected(soundId, false);
        }
    }

    /**
     * With "intensity_enabled" off, the sound plays at once. With it on, a dialog offers volumes
     * 1.0, 0.6 or 0.2; picking one plays the sound and dismisses the dialog, while closing it
     * without a pick plays nothing.
     */
    public void showIntensityDialog(final int soundId, final String soundName,
                                    final boolean isLooping, final String ext, final String dirPath) {
        boolean allowIntensity = Prefs.loadBoolean(
                "intensity_enabled",
                false, // Default value of the intensity setting
                this.getApplicationContext()
                );

        if (allowIntensity) {
            // Built with create() so the click handlers below can capture and dismiss this exact
            // dialog.
            final AlertDialog dialog = new AlertDialog.Builder(ActivityMain.this).create();
            dialog.setTitle(getString(R.string.intensity_dialog_choose_sound));

            LayoutInflater inflater = getLayoutInflater();
            View view = inflater.inflate(R.layout.dialog_choose_intensity, null);

            dialog.setView(view);

            RadioButton rbIntensityHigh = view.findViewById(R.id.rbIntensityHigh);
            RadioButton rbIntensityMedium = view.findViewById(R.id.rbIntensityMedium);
            RadioButton rbIntensityLow = view.findViewById(R.id.rbIntensityLow);

            // Each button is wired only if the inflated layout contains it.
            if (rbIntensityHigh != null) {
                rbIntensityHigh.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        playSoundWithVolume(soundId, soundName, isLooping, 1.0f, ext, dirPath);

                        dialog.dismiss();
                    }
                });
            }

            if (rbIntensityMedium != null) {
                rbIntensityMedium.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        playSoundWithVolume(soundId, soundName, isLooping, 0.6f, ext, dirPath);

                        dialog.dismiss();
                    }
                });
            }

            if (rbIntensityLow != null) {
                rbIntensityLow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        playSoundWithVolume(soundId, soundName, isLooping, 0.2f, ext, dirPath);

                        dialog.dismiss();
                    }
                });
            }

            dialog.show();
        } else {
            // Play sound with default intensity of 0.6
            this.playSoundWithVolume(soundId, soundName, isLooping, 0.6f, ext, dirPath);
        }
    }

    /**
     * Reads "multiple_enabled" with default true: on, addPlayer is used; off, playNew. initPlayer
     * is repeated here because the intensity dialog calls this method directly.
     */
    public void playSoundWithVolume(final int soundId, final String soundName,
                                    final boolean isLooping, final float vol,
                                    final String ext, final String dirPath) {
        this.initPlayer();

        boolean allowMultiple = Prefs.loadBoolean(
                "multiple_enabled",
                true, // Default value of the multiple setting
                this.getApplicationContext()
        );

        if (allowMultiple) {
            this.player.addPlayer(
                    this.getApplicationContext(), soundId, soundName,
                    isLooping, vol, ext, dirPath
            );
        } else {
            // Just stop audio and start new
            this.player.playNew(
                    this.getApplicationContext(), soundId, soundName,
                    isLooping, vol, ext, dirPath
            );
        }
    }

    /**
     * Stops every player and clears the mark of each id that stopAll returns; used by the stop
     * button and by onDestroy.
     */
    public void stopSound() {
        this.initPlayer();

        // Update items selected
        updateGridSelection(this.player.stopAll(), false);
    }

    /**
     * Rebuilds the player list from the indexed Prefs keys that saveState writes. A missing
     * timestamp defaults to the current time and so passes the time check; the count, default 0,
     * is what gates restoring.
     */
    public void restoreState() {
        int numStates = Prefs.loadInt("num_of_mp_states", 0, this.getApplicationContext());

        // Example: onPause at time t and onResume at t+400 ms gives 400 < 1000, so the sounds
        // resume; a gap of 1000 ms or more leaves them stopped.
        if (numStates > 0) {
            // Restore only if the activity was paused less than a second ago
            if ((System.currentTimeMillis() -
                    Prefs.loadLong("onpause_systemtime_ms", System.currentTimeMillis(), this.getApplicationContext())
            ) < 1000) {
                // Restore saved state

                ArrayList<PlaybackManager.SoundState> states = new ArrayList<>();

                int sound_id;
                boolean looping;
                float volume;

                // Keys are the index followed by a suffix, e.g. state 1 reads "1sid", "1sn",
                // "1lp", "1pos", "1vol", "1ext" and "1dir_path"; missing keys fall back to -1 for
                // id and position, 0.6 for volume and null for extension and path.
                for (int i = 0; i < numStates; i++) {
                    sound_id = Prefs.loadInt(i + "sid", -1, this.getApplicationContext());
                    looping = Prefs.loadBoolean(i + "lp", false, this.getApplicationContext());
                    volume = Prefs.loadFloat(i + "vol", 0.6f, this.getApplicationContext());

                    states.add(new PlaybackManager.SoundState(
                            sound_id,
                            Prefs.loadString(i + "sn", "", this.getApplicationContext()),
                            looping,
                            Prefs.loadInt(i + "pos", -1, this.getApplicationContext()),
                            volume,
                            Prefs.loadString(i + "ext", null, this.getApplicationContext()),
                            Prefs.loadString(i + "dir_path", null, this.getApplicationContext())
                    ));
                }

                this.initPlayer();

                this.player.restoreState(this.getApplicationContext(), states);
            }
        }
    }

    /**
     * Writes the count first, then seven keys per state under its index, then the time. Example:
     * two playing sounds give num_of_mp_states 2 and keys 0sid to 0dir_path and 1sid to 1dir_path.
     * Keys left from an earlier, longer save are not removed, but restoreState reads only up to
     * the count.
     */
    public void saveState() {
        this.initPlayer();

        ArrayList<PlaybackManager.SoundState> states = this.player.saveState();

        Prefs.saveInt("num_of_mp_states", states.size(), this.getApplicationContext());

        for (int i = 0; i < states.size(); i++) {
            Prefs.saveInt(i + "sid", states.get(i).getId(), this.getApplicationContext());
            Prefs.saveString(i + "sn", states.get(i).getName(), this.getApplicationContext());

            Prefs.saveBoolean(i + "lp", states.get(i).isLooping(), this.getApplicationContext());
            Prefs.saveInt(i + "pos", states.get(i).getPosition(), this.getApplicationContext());
            Prefs.saveFloat(i + "vol", states.get(i).getVolume(), this.getApplicationContext());

            Prefs.saveString(i + "ext", states.get(i).getExtension(), this.getApplicationContext());
            Prefs.saveString(i + "dir_path", states.get(i).getPath(), this.getApplicationContext());
        }

        // Written last; restoreState compares it with the current time to decide whether to
        // resume.
        Prefs.saveLong("onpause_systemtime_ms", System.currentTimeMillis(), this.getApplicationContext());
    }

    /**
     * Requests external write permission through the permission library; on grant the save dialog
     * opens, and on denial this listener does nothing beyond the library's denied message.
     */
    public void requestWritePermission(final String soundName, final String soundPath, final String sExtension) {
        PermissionListener permissionListener = new PermissionListener() {
            @Override
            public void onPermissionGranted() {
                showSaveToDeviceDialog(soundName, soundPath, sExtension);
            }

            @Override
            public void onPermissionDenied(ArrayList<String> denied_permissions) {
            }
        };

        TedPermission.with(ActivityMain.this)
                .setPermissionListener(permissionListener)
                .setRationaleMessage(R.string.write_permission_rationale)
                .setDeniedMessage(R.string.write_permission_denied)
                .setGotoSettingButtonText(R.string.settings)
                .setPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .check();
    }

    /**
     * All three choices share one listener, so any of them copies the file and registers it with
     * the same ringtone, notification and alarm flags; which button was tapped is not read.
     */
    private void showSaveToDeviceDialog(final String soundName, final String soundPath, final String extension) {
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_save_to_device, null);

        final AlertDialog dialog = new AlertDialog.Builder(ActivityMain.this).create();
        dialog.setView(view);
        // Set dialogue title
        dialog.setTitle(soundName);

        RadioButton rbSaveToRingtones = view.findViewById(R.id.rbSaveToRingtones);
        RadioButton rbSaveToNotifications = view.findViewById(R.id.rbSaveToNotifications);
        RadioButton rbSaveToAlarms = view.findViewById(R.id.rbSaveToAlarms);

        View.OnClickListener onSaveToMediaStoreButtonClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveToMediaStore(soundName, soundPath, extension);

                dialog.dismiss();
            }
        };

        if (rbSaveToRingtones != null) rbSaveToRingtones.setOnClickListener(onSaveToMediaStoreButtonClickListener);
        if (rbSaveToNotifications != null) rbSaveToNotifications.setOnClickListener(onSaveToMediaStoreButtonClickListener);
        if (rbSaveToAlarms != null) rbSaveToAlarms.setOnClickListener(onSaveToMediaStoreButtonClickListener);

        dialog.show();
    }

    /**
     * Copies soundPath/soundName.ext into a named folder at the root of external storage, then
     * inserts a media row for the copy. With storage not mounted, only a toast is shown.
     */
    private void saveToMediaStore(String soundName, String soundPath, String sExtension) {
        // Check for availability
        if (this.isExternalStorageMounted()) {
            String fullNewPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";

            fullNewPath += getString(R.string.save_sound_tones_directory) + "/";

            // Create our directory
            File dir = new File(fullNewPath);

            // If the folder cannot be created, copyFile fails and the unable-to-save toast is
            // shown.
            if (!dir.exists()) {
                dir.mkdirs();
            }

            File fNewPath = new File(fullNewPath+"/"+soundName+"."+sExtension);

            if (this.copyFile(fNewPath, new File(soundPath+"/"+soundName+"."+sExtension))) {
                ContentValues content_values = new ContentValues();
                content_values.put(MediaStore.MediaColumns.DATA, fNewPath.getAbsolutePath());
                content_values.put(MediaStore.MediaColumns.TITLE, soundName);
                content_values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
                // Size is read after the copy, so it is the length of the written file.
                content_values.put(MediaStore.MediaColumns.SIZE, fNewPath.length());
                content_values.put(MediaStore.Audio.Media.ARTIST, getString(R.string.app_name));
                content_values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                content_values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
                content_values.put(MediaStore.Audio.Media.IS_ALARM, true);
                content_values.put(MediaStore.Audio.Media.IS_MUSIC, false);

                // Any failure while resolving the URI or inserting the row is caught and shown
                // with the same toast as a failed copy.
                try {
                    Uri uri = MediaStore.Audio.Media.getContentUriForPath(fNewPath.getAbsolutePath());

                    getContentResolver().insert(uri, content_values);

                    Toast.makeText(ActivityMain.this, "Saved '"+soundName+"' to default tones", Toast.LENGTH_SHORT).show();
                } catch (Throwable t) {
                    Toast.makeText(ActivityMain.this, R.string.unable_to_save_tone, Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(ActivityMain.this, R.string.unable_to_save_tone, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getApplicationContext(), R.string.external_storage_fail, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns true only when every byte was read and written and the output flushed; any exception
     * leaves the result false. An existing target is overwritten. Both streams are closed in
     * finally whether or not the copy succeeded.
     */
    private boolean copyFile(File fNewFile, File fOriginalFile) {
        InputStream in = null;
        OutputStream out = null;

        Boolean result = false;

        try {
            in = new FileInputStream(fOriginalFile);
            out = new FileOutputStream(fNewFile);

            int length;
            byte[] buffer = new byte[1024];
            // Copy the bits from instream to outstream
            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }

            out.flush();

            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }

                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    private boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();

        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Filters the sound page to a category and that category's stored directory, then switches to
     * the page. If the sound page is not built yet, the filter is skipped but the switch still
     * happens; if the database cannot open, nothing happens.
     */
    public void showCategory(int category_id) {
        if (PlaylistDatabase.ensureOpen(this)) {
            String dir_path = PlaylistDatabase.getDirectoryPath(category_id);

            Fragment f = this.pagerAdapter.getFragment(1);

            if (f instanceof SoundFragment) {

                ((SoundFragment)f).applyFilter(category_id, null, dir_path);
            }

            this.showSecondPage();
        }
    }

    public void showFirstPage() {
        this.pager.setCurrentItem(0);
    }

    public void showSecondPage() {
        this.pager.setCurrentItem(1);
    }

    /**
     * Reapplies the last category filter and/or reloads the playlists. A page that is not built or
     * of another type throws inside the try and is only logged, so callers need no checks of their
     * own.
     */
    public void refreshFragments(boolean reset_playlists, boolean reset_sounds) {
        try {
            if (reset_sounds) {
                ((SoundFragment)this.pagerAdapter.getFragment(1)).applyFilter(
                        Prefs.loadInt("last_selected_category", -1, getApplicationContext()),
                        null,
                        Prefs.loadString("last_selected_directory", "", getApplicationContext())
                );
            }

            if (reset_playlists) {
                ((PlaylistFragment) this.pagerAdapter.getFragment(0)).loadPlaylists();
            }
        } catch (Exception ex) {
            Log.d("ActivityMain", "ResetFragmentGridViews: "+ex.toString());
        }
    }

    /**
     * Sets or clears the playing mark for each listed id on the sound page; does nothing when that
     * page is not built.
     */
    private void updateGridSelection(ArrayList<Integer> soundIds, boolean selected) {
        Fragment f = this.pagerAdapter.getFragment(1);

        if (f instanceof SoundFragment) {
            ((SoundFragment)f).setSoundsPlaying(soundIds, selected);
        }
    }

    /**
     * Single-id form of updateGridSelection, used by playSound.
     */
    public void setItemSelected(int sound_id, boolean selected) {
        Fragment f = this.pagerAdapter.getFragment(1);

        if (f instanceof SoundFragment) {
            ((SoundFragment)f).setSoundPlaying(sound_id, selected);

        }
    }

    /**
     * Reads the ids from the player rather than from the grid's marks.
     */
    public ArrayList<Integer> getSelectedSounds() {
        this.initPlayer();

        return this.player.getPlayingIds();
    }

    /**
     * Pre-checks the button for the stored order (0 descending, 1 ascending by name); any other
     * stored value leaves both unchecked. A tap saves through setSortOrder, but the dialog stays
     * open until the user closes it.
     */
    private void showOrderByDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(ActivityMain.this);
        builder.setTitle(R.string.order_by_title);

        LayoutInflater inflater = this.getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_order_by, null);

        builder.setView(view);

        RadioButton rbNameDesc = view.findViewById(R.id.rbNameDesc);
        RadioButton rbNameAsc = view.findViewById(R.id.rbNameAsc);

        switch (Prefs.loadInt("last_selected_order", 0, getApplicationContext())) {
            case 0:
                if (rbNameDesc != null) rbNameDesc.setChecked(true);

                break;
            case 1:
                if (rbNameAsc != null) rbNameAsc.setChecked(true);

                break;
        }

        if (rbNameDesc != null) {
            rbNameDesc.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    setSortOrder(0);
                }
            });
        }

        if (rbNameAsc != null) {
            rbNameAsc.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    setSortOrder(1);
                }
            });
        }

        builder.show();
    }

    /**
     * Example: stored order 0 and a tap on ascending saves 1 and reruns showCategory with the last
     * category; tapping the order already stored does nothing.
     */
    private void setSortOrder(int order_id) {
        // Take action only if we have changed the order
        if (Prefs.loadInt("last_selected_order", 0, this.getApplicationContext()) != order_id) {
            // Save new order selected
            Prefs.saveInt("last_selected_order", order_id, this.getApplicationContext());

            // Refresh sound fragment contents
            this.showCategory(Prefs.loadInt("last_selected_category", -1, this.getApplicationContext()));
        }
    }

    /**
     * When widgets are unlocked, stores the sound's name, colour, directory and extension plus a
     * "widget_setup" flag in Prefs, which the toast names as the next widget's sound; otherwise
     * starts the widget purchase instead.
     */
    public void setupWidget(Sound s, String sound_directory_path) {
        if (Prefs.loadBoolean("unlock_widgets", false, this.getApplicationContext())) {
            Prefs.saveString("widget_setup_audio", s.getName(), this.getApplicationContext());

            Prefs.saveInt("widget_setup_colour", s.getColor(), this.getApplicationContext());

            Prefs.saveString("widget_dirpath", sound_directory_path, this.getApplicationContext());

            Prefs.saveString("widget_ext", s.getExtension(), this.getApplicationContext());

            Prefs.saveBoolean("widget_setup", true, this.getApplicationContext());

            Toast
                    .makeText(
                            this.getApplicationContext(),
                            getString(R.string.next_widget_set_up) + " '" + s.getName() + "'",
                            Toast.LENGTH_LONG
                    )
                    .show();
        } else {
            this.purchaseUnlockWidgets();
        }
    }

    /**
     * Public with a single View parameter, the signature that android:onClick handlers need; it
     * dispatches on the clicked view's id.
     */
    public void ButtonClickEventHandler(View v) {
        switch (v.getId()) {
            case R.id.btnMenu: {
                if (this.drawerLayout != null) {
                    this.drawerLayout.openDrawer(Gravity.START);
                }
                break;
            }
            case R.id.btnEdit: {
                this.openPlaylist(true);
                break;
            }
            case R.id.btnAdd: {
                this.openPlaylist(false);
                break;
            }
            case R.id.btnRandom: {
                // The cast and call sit in a try so that a missing sound page is logged instead of
                // crashing.
                try {
                    ((SoundFragment)this.pagerAdapter.getFragment(1)).playRandomSound();
                } catch (Exception ex) {
                    Log.d("ActivityMain", "ButtonClickEventHandler btnRandom: "+ex.toString());
                }
                break;
            }
            case R.id.btnOrderBy: {
                this.showOrderByDialog();
                break;
            }
        }
    }
    /// End Button Event Handler

    /// Activity Events
    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent intent) {
        // Check if we are in the middle of a In App Billing processing transaction
        // If not, let parent handle it
        if (!this.billingProcessor.handleActivityResult(requestCode, responseCode, intent)) {
            // Reached only when the billing processor did not claim the result.
            super.onActivityResult(requestCode, responseCode, intent);

            // Code 55 refreshes both pages on RESULT_OK; code 56, used by openPlaylist, reloads
            // only the playlists on any result.
            if (requestCode == 55) {
                if (responseCode == Activity.RESULT_OK) {
                    // Reset Fragment grid views
                    this.refreshFragments(true, true);
                }
            } else if (requestCode == 56) {
                if (responseCode == Activity.RESULT_OK) {
                    // Reset Fragment grid views
                    this.refreshFragments(true, false);
                } else {
                    // Reset Fragment grid views
                    this.refreshFragments(true, false);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer; on a narrow screen's sound page it returns to the
        // playlists; otherwise it asks before exiting. On wide screens both pages are visible at
        // once, so there is no page to step back to.
        if (this.drawerLayout != null && this.drawerLayout.isDrawerOpen(Gravity.START)) {
            this.drawerLayout.closeDrawer(Gravity.START);
        } else if (this.pager.getCurrentItem() == 1) {
            // We're viewing sound fragment, check for device screen size
            // If wider than 900dp, simply exit, otherwise goto playlists view
            if (getResources().getConfiguration().screenWidthDp > 900) {
                showExitDialog();
            } else {
                this.pager.setCurrentItem(0);
            }
        } else {
            showExitDialog();
        }
    }

    /**
     * Yes finishes the activity, No just closes the dialog, and Rate opens the rating flow and
     * then closes it.
     */
    private void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(ActivityMain.this);
        builder
                .setMessage(R.string.are_you_sure_exit)
                .setCancelable(true)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .setNeutralButton(R.string.rate, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Prefs.rateApp(getApplicationContext());
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (this.adView != null) {
            this.adView.resume();
        }

        // Runs after super.onResume, so a pause shorter than a second resumes the sounds that
        // onPause saved.
        this.restoreState();
    }

    @Override
    public void onPause() {
        if (this.adView != null) {
            this.adView.pause();
        }

        // Saved before super.onPause; the time written here is what restoreState checks.
        this.saveState();

        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (this.adView != null) {
            this.adView.destroy();
        }

        if (this.billingProcessor != null) {
            this.billingProcessor.release();
        }

        // onPause runs before this and has already saved the sounds, so stopping them here does
        // not lose that saved list.
        this.stopSound();

        super.onDestroy();
    }
    /// End Activity Events

    /// ListView Adapter Class
    private class DrawerAdapter extends BaseAdapter {

        /**
         * Replaced by the list passed to the constructor; the adapter holds the same list object
         * that setupDrawer built.
         */
        private ArrayList<DrawerItem> items = new ArrayList<>();

        private LayoutInflater _inflater;

        public DrawerAdapter(ArrayList<DrawerItem> items) {
            super();

            this.items = items;

            _inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount() { return this.items.size(); }

        public Object getItem(int i) { return this.items.get(i); }
        /**
         * Returns the DrawerItem id, which the drawer's click listener receives as its id
         * argument.
         */
        public long getItemId(int i) { return this.items.get(i).getId(); }

        public View getView(int i, View v, ViewGroup parent) {
            DrawerItem item = this.items.get(i);

            // Reuses a recycled row when one is given, so the icon and title are set again on
            // every call.
            if (v == null) {
                v = _inflater.inflate(R.layout.lv_item_drawer, null);
            }

            ImageView imgIcon = v.findViewById(R.id.imgIcon);

            if (imgIcon != null) {
                imgIcon.setImageResource(item.getIconRes());
                // Every icon is tinted with the primary colour.
                imgIcon.setColorFilter(
                        ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary)
                );
            }

            TextView txtTitle = v.findViewById(R.id.txtTitle);

            if (txtTitle != null) {
                txtTitle.setText(item.getTitle());
            }

            return v;
        }
    }
    /// End ListView Adapter Class

    /// Fragments Pager Adapter
    private static class SectionsPagerAdapter extends FragmentPagerAdapter {

        /**
         * Maps each position to its live fragment, kept in step by instantiateItem and
         * destroyItem, so getFragment returns null for a page that is not instantiated.
         */
        private SparseArray<Fragment> fragments = new SparseArray<>();

        private Context context;

        public SectionsPagerAdapter(FragmentManager fm, Context context) {
            super(fm);

            this.context = context;
        }

        // Fragment shown on the given page
        @Override
        public Fragment getItem(int position) {
            // Called only when the fragment manager has no fragment for the page; page 0 gets a
            // PlaylistFragment with argument 1, page 1 a SoundFragment with argument 2.
            return ((position == 0) ? PlaylistFragment.newInstance(position + 1) : SoundFragment.newInstance(position + 1));
        }

        // Number of pages
        @Override
        public int getCount() { return 2; }

        // Fraction of the pager width taken by each page
        @Override
        public float getPageWidth(int position) {
            // Show both pages side by side on screens wider than 900dp
            int width_threshold = 900;

            // Example: screenWidthDp 960 gives 0.5, so both pages fit side by side; 900 or less
            // gives 1.0, one page at a time.
            return ((context.getResources().getConfiguration().screenWidthDp > width_threshold) ? 0.5f : 1.0f);
        }

        // Keep track of the created fragments
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The superclass returns the existing fragment when the manager already holds one,
            // such as after recreation, so the map records that instance rather than a new one.
            final Fragment fragment = (Fragment) super.instantiateItem(container, position);
            fragments.put(position, fragment);

            return fragment;
        }

        // Forget fragments that are destroyed
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            fragments.remove(position);

            super.destroyItem(container, position, object);
        }

        public Fragment getFragment(int position) {
            return fragments.get(position);
        }
    }
    /// End Fragments Pager Adapter

}
