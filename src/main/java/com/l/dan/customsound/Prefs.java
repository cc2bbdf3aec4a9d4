package com.l.dan.customsound;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.Toast;

// simple helper class that makes working with preferences easier
public class Prefs {

    public static void saveBoolean(String key, boolean value, Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean(key, value);
        // apply() writes to disk in the background. A load right after it already sees the new
        // value.
        editor.apply();
    }

    // if preference can't be found, defaultValue will be returned
    public static boolean loadBoolean(String key, boolean defaultValue, Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defaultValue);
    }

    public static void saveInt(String key, int value, Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putInt(key, value);
        editor.apply();
    }

    // if preference can't be found, defaultValue will be returned
    public static int loadInt(String key, int defaultValue, Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, defaultValue);
    }

    public static void saveString(String key, String value, Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString(key, value);
        editor.apply();
    }

    // if preference can't be found, defaultValue will be returned
    public static String loadString(String key, String defaultValue, Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue);
    }

    public static void saveLong(String key, long value, Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putLong(key, value);
        editor.apply();
    }

    // if preference can't be found, defaultValue will be returned
    public static long loadLong(String key, long defaultValue, Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(key, defaultValue);
    }

    public static void saveFloat(String key, float value, Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putFloat(key, value);
        editor.apply();
    }

    // if preference can't be found, defaultValue will be returned
    public static float loadFloat(String key, float defaultValue, Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getFloat(key, defaultValue);
    }

    public static void openUrl(String url, Context context) {
        // An empty url is ignored. A null url throws NullPointerException here.
        if (!url.equals("")) {
            Uri webPage = Uri.parse(url); // convert string to an uri
            Intent intent = new Intent(Intent.ACTION_VIEW, webPage); // create new intent with the uri
            // NEW_TASK is needed because the context may not be an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Checking for a handler first avoids an ActivityNotFoundException when no app can
            // open the link.
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                // browser or other app found, open link
                context.startActivity(intent);
            } else {
                // app or browser couldn't be found
                Toast.makeText(context, context.getString(R.string.openWebPage_cant_find_app), Toast.LENGTH_SHORT).show();
            }
        }
    }

    // open play store page
    public static void rateApp(Context context) {
        String storeLinkPack = "market://details?id="+context.getPackageName();
        String webLinkPack = "https://play.google.com/store/apps/details?id="+context.getPackageName();

        // Tries the store app through the market scheme first, and falls back to the web page when
        // no app handles it.
        try {
            // open google play app
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(storeLinkPack));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            // open website
            openUrl(webLinkPack, context);
        }
    }

    // open developer page in play store
    public static void openDeveloperPage(Context context) {

        try {
            // open google play app
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://dev?id=YOUR_DEVELOPER_ID"));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            // open website
            openUrl("https://play.google.com/store/apps/dev?id=YOUR_DEVELOPER_ID", context);
        }
    }

    // get foreground color based on background color to achieve optimum readability
    public static int contrastTextColor(int color) {
        // Reads the RGB bytes of an ARGB colour; alpha is ignored.
        int r = (color >> 16) & 0xFF;
        int g = (color >> 8) & 0xFF;
        int b = (color >> 0) & 0xFF;

        // weighted brightness of the color
        double luminance = 0.587 * g + 0.299 * r + 0.114 * b;

        // 0xBA is 186. Yellow 0xFFFF00 gives about 225.9 and gets black text. Pure green gives
        // about 149.7 and pure red about 76.2, and both get white text.
        return luminance > 0xBA ? Color.parseColor("#000000") : Color.parseColor("#FFFFFF");
    }

    // share this app with other apps on the device
    public static void shareApp(Context context) {
        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        share.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
        share.putExtra(Intent.EXTRA_TEXT, "Check out " + context.getString(R.string.app_name) + " at https://play.google.com/store/apps/details?id=" + context.getPackageName());
        share.setType("text/plain");
        context.startActivity(share);
    }
}
