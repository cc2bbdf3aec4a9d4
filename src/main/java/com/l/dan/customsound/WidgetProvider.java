package com.l.dan.customsound;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.File;

public class WidgetProvider extends AppWidgetProvider {

    /**
     * AppWidgetProvider is a BroadcastReceiver, and the system may create a new instance for each
     * broadcast, so state kept between taps has to be static. One player is shared by every widget
     * of this provider.
     */
    private static MediaPlayer mediaPlayer;
    private static boolean isPlaying = false;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] widgetIds) {
        super.onUpdate(context, appWidgetManager, widgetIds);

        // There may be multiple widgets active, so update all of them
        for (int appWidgetId : widgetIds) {

            // Get the widget view
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_sound);

            // Check if widgets are unlocked
            boolean widgetsUnlocked = Prefs.loadBoolean("unlock_widgets", false, context);
            if(widgetsUnlocked) {
                // Check if setup set the default widget variables
                if(Prefs.loadBoolean("widget_setup", false, context)) {
                    String audioFile;
                    int backgroundColour;
                    // Check if this widget was already given its variables
                    if(Prefs.loadBoolean("widget_setup_" + appWidgetId, false, context)) {
                        // Get variables
                        boolean missingFile = Prefs.loadBoolean("widget_notfound_" + appWidgetId, false, context);
                        // widget_notfound_<id> is set and cleared in onReceive when playback is
                        // tried.
                        audioFile = (missingFile ? "File not found" :
                                Prefs.loadString("widget_setup_audio_" + appWidgetId, "", context));
                        backgroundColour =
                                Prefs.loadInt("widget_setup_colour_" + appWidgetId, 0,
                                        context);
                    } else {
                        // Set certain widget options based on those of the setup widget

                        // Find and save the correct audio file
                        audioFile = Prefs.loadString("widget_setup_audio", "", context);
                        // The first update of a new widget copies the current setup values into
                        // keys suffixed with its id. The widget reads only those copies after
                        // this, so later setup changes leave it unchanged.
                        Prefs.saveString("widget_setup_audio_" + appWidgetId, audioFile, context);

                        // Find and save the correct colour scheme
                        backgroundColour = Prefs.loadInt("widget_setup_colour", 0, context);
                        Prefs.saveInt("widget_setup_colour_" + appWidgetId, backgroundColour, context);

                        // Save the songs directory
                        String directory = Prefs.loadString("widget_dirpath", null, context);
                        // The directory and extension may be null if setup never stored them.
                        // onReceive then skips playback for this widget.
                        Prefs.saveString("widget_dirpath_" + appWidgetId, directory, context);

                        // Save the audio file type
                        String extension = Prefs.loadString("widget_ext", null, context);
                        Prefs.saveString("widget_ext_" + appWidgetId, extension, context);

                        // This flag is written last, after all per-widget keys. Once it is true,
                        // this branch never runs again for the id.
                        Prefs.saveBoolean("widget_setup_" + appWidgetId, true, context);
                    }

                    // Set layout colors
                    views.setTextViewText(R.id.txtSoundName, audioFile);
                    views.setInt(
                            R.id.txtSoundName,
                            "setTextColor",
                            Prefs.contrastTextColor(backgroundColour));
                    views.setInt(R.id.layoutDivisionInner, "setColorFilter", backgroundColour);

                    // Click listener for playing the sound
                    views.setOnClickPendingIntent(R.id.layoutDivisionInner,
                            buildActionIntent(context, "play_sound", appWidgetId));
                } else {
                    views.setTextViewText(R.id.txtSoundName, context.getString(R.string
                            .widget_needs_sound_assignment));
                    views.setInt(R.id.layoutDivisionInner, "setColorFilter",
                            context.getResources().getColor(R.color.colorBackground));
                    // Click listener to assign a sound
                    views.setOnClickPendingIntent(R.id.layoutDivisionInner,
                            buildActionIntent(context, "not_assigned", appWidgetId));
                }
            } else {
                views.setTextViewText(R.id.txtSoundName, context.getString(R.string.widgets_not_unlocked));
                views.setInt(R.id.layoutDivisionInner, "setColorFilter",
                        context.getResources().getColor(R.color.colorBackground));
                // Click listener that will display a not unlocked message
                views.setOnClickPendingIntent(R.id.layoutDivisionInner,
                        buildActionIntent(context, "not_unlocked", appWidgetId));
            }

            // Update the widget
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

    /**
     * The widget id is the request code, so each widget gets its own PendingIntent. Intents that
     * differ only in extras count as the same one, so with a shared code FLAG_UPDATE_CURRENT would
     * overwrite the id carried by another widget's intent.
     */
    private PendingIntent buildActionIntent(Context context, String action, int widgetId) {
        // Set up the intent
        Intent intent = new Intent(context, getClass());
        intent.setAction(action);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);

        // Return the pending intent
        return PendingIntent.getBroadcast(context, widgetId, intent, PendingIntent
                .FLAG_UPDATE_CURRENT);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The superclass dispatches standard widget broadcasts such as APPWIDGET_UPDATE to
        // onUpdate. The custom actions are handled below.
        super.onReceive(context, intent);

        // Check which widget was pressed and run accordingly
        if("play_sound".equals(intent.getAction())) {
            // Get the corresponding app widget Id
            int widgetId = getWidgetId(intent);

            if(isValidWidgetId(widgetId, context)) {
                // Find the sound name
                String soundName =
                        Prefs.loadString("widget_setup_audio_" + widgetId, "", context);
                String currentSoundPref = Prefs.loadString("widget_currently_playing", "", context);

                // Check if the sound is already playing
                if(isPlaying && soundName.equals(currentSoundPref)) {
                    // Stop any sounds that are being played
                    if(mediaPlayer != null) {
                        mediaPlayer.release();
                        mediaPlayer = null;
                        isPlaying = false;
                    }
                } else {
                    // Stop previous audio if any
                    if(mediaPlayer != null) {
                        mediaPlayer.release();
                        mediaPlayer = null;
                    }

                    // Find the file in the original playlist directory
                    String directoryPath =
                            Prefs.loadString("widget_dirpath_" + widgetId, null, context);
                    String audioType =
                            Prefs.loadString("widget_ext_" + widgetId, null, context);
                    if(directoryPath != null && audioType != null) {
                        // This defaults to false when never stored, as in onUpdate, so a file
                        // missing on the first tap is still reported.
                        boolean notFound =
                                Prefs.loadBoolean("widget_notfound_" + widgetId, false, context);
                        // The path is built as directory + "/" + name + "." + extension, e.g.
                        // "/sdcard/Music", "bell" and "mp3" give "/sdcard/Music/bell.mp3".
                        if (new File(directoryPath +
                                     "/" + soundName +
                                     "." + audioType).exists()) {
                            // File was found
                            try {
                                // MediaPlayer.create returns null when the source cannot be
                                // prepared. Nothing then plays, and the currently playing pref is
                                // cleared below.
                                mediaPlayer = MediaPlayer.create(
                                        context,
                                        Uri.parse(directoryPath +
                                                  "/" + soundName +
                                                  "." + audioType));
                                // Update the widget to indicate the file was found
                                if (notFound) {
                                    Prefs.saveBoolean("widget_notfound_" + widgetId, false, context);
                                    // This re-runs onUpdate so the label changes from "File not
                                    // found" back to the sound name.
                                    refreshWidget(context, intent);
                                }
                            } catch (Exception ex) {
                                // Nothing
                            }
                        } else if (!notFound) {
                            // Update the widget to indicate that the file wasn't found
                            Prefs.saveBoolean("widget_notfound_" + widgetId, true, context);
                            showToast(context, R.string.widget_toast_file_not_found, Toast.LENGTH_LONG);
                            refreshWidget(context, intent);
                        }
                    }

                    if(mediaPlayer != null) {
                        // When the sound ends, isPlaying drops to false, so the next tap on the
                        // same widget plays it again instead of stopping it.
                        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                mp.release();
                                isPlaying = false;
                            }
                        });
                        mediaPlayer.start();
                        isPlaying = true;
                        // Save this new audio pref
                        Prefs.saveString("widget_currently_playing", soundName, context);
                    } else {
                        isPlaying = false;
                        // Clear this audio pref
                        Prefs.saveString("widget_currently_playing", "", context);
                    }
                }
            }
        } else if("not_assigned".equals(intent.getAction())) {
            showToast(context, R.string.widget_toast_assign_sound, Toast.LENGTH_LONG);
            // The redraw re-reads prefs, so the widget shows an unlock or sound assignment made
            // since it was last drawn.
            refreshWidget(context, intent);
        } else if("not_unlocked".equals(intent.getAction())) {
            showToast(context, R.string.widget_toast_unlock_widget, Toast.LENGTH_LONG);
            refreshWidget(context, intent);
        }
    }

    private void refreshWidget(Context context, Intent intent) {
        // Get the corresponding app widget Id
        int widgetId = getWidgetId(intent);

        if(isValidWidgetId(widgetId, context)) {
            // Call the onUpdate callback to refresh this widget
            onUpdate(context, AppWidgetManager.getInstance(context), new int[] {widgetId});
        }
    }

    /**
     * This returns INVALID_APPWIDGET_ID when the intent has no extras or no id extra.
     */
    private int getWidgetId(Intent intent) {
        int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
        Bundle extras = intent.getExtras();
        if (extras != null) {
            widgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        return widgetId;
    }

    /**
     * Checks that the widget Id is not 0
     */
    private boolean isValidWidgetId(int widgetId, Context context) {
        // Check that this is a valid widgetId
        if(widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            showToast(context, R.string.invalid_appwidget_id, Toast.LENGTH_SHORT);
            return false;
        }

        return true;
    }

    /**
     * Toast failures are swallowed, so they never stop playback or a widget redraw.
     */
    private static void showToast(Context context, int stringId, int length) {
        try {
            Toast.makeText(context, stringId, length).show();
        } catch(Exception ex) {
            // Nothing
        }
    }
}
