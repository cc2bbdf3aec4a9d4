/*
 * Shows the about screen from the about preferences resource and turns each listed library entry
 * into a link. Every entry follows one pattern: look up a preference by key and, if it exists,
 * attach a click listener that passes a fixed web address and the application context to
 * Prefs.openUrl. The entries share no state, so each block can be added or removed on its own.
 */
package com.l.dan.customsound;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.ViewGroup;

public class ActivityAbout extends PreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.about);

		// The list view's parent container is cast to ViewGroup and its padding is set to zero, so
		// the preference list reaches the screen edges. The cast assumes that parent is a
		// ViewGroup.
		ViewGroup root = (ViewGroup) getListView().getParent();
		root.setPadding(0, 0, 0, 0);

		// The key must match one declared in the about resource. findPreference returns null for
		// an unknown key, and the null check then leaves that entry without a link instead of
		// crashing.
		Preference googleIcons = findPreference("googleicons");
		if (googleIcons != null)
			googleIcons
					.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
						public boolean onPreferenceClick(Preference preference) {
							Prefs.openUrl(
									"https://material.io/icons/",
									getApplicationContext());
							// Returning true tells the preference framework the click is handled,
							// so no further default click processing runs for this entry.
							return true;
						}
					});

		Preference androidRate = findPreference("androidrate");
		if (androidRate != null)
			androidRate
					.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
						public boolean onPreferenceClick(Preference preference) {
							Prefs.openUrl("https://github.com/hotchemi/Android-Rate/",
									getApplicationContext());
							return true;
						}
					});

		Preference tedPermission = findPreference("tedpermission");
		if (tedPermission != null)
			tedPermission
					.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
						public boolean onPreferenceClick(Preference preference) {
							Prefs.openUrl("https://github.com/ParkSangGwon/TedPermission/",
									getApplicationContext());
							return true;
						}
					});


		Preference dirchooser = findPreference("dirchooser");
		if (dirchooser != null)
			dirchooser
					.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
						public boolean onPreferenceClick(Preference preference) {
							Prefs.openUrl(
									"https://github.com/passy/Android-DirectoryChooser/",
									getApplicationContext());
							return true;
						}
					});
		
		Preference billing = findPreference("iab");
		if (billing != null)
			billing
					.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
						public boolean onPreferenceClick(Preference preference) {
							Prefs.openUrl(
									"https://github.com/anjlab/android-inapp-billing-v3/",
									getApplicationContext());
							return true;
						}
					});

		
		Preference gridviewheader = findPreference("gridviewheader");
		if (gridviewheader != null)
			gridviewheader
					.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
						public boolean onPreferenceClick(Preference preference) {
							Prefs.openUrl(
									"https://github.com/liaohuqiu/android-GridViewWithHeaderAndFooter/",
									getApplicationContext());
							return true;
						}
					});
		
		// The local variable name differs from the key it looks up; only the key string ties this
		// block to the entry in the resource.
		Preference sqliteasset = findPreference("sqlitehelper");
		if (sqliteasset != null)
			sqliteasset
					.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
						public boolean onPreferenceClick(Preference preference) {
							Prefs.openUrl(
									"https://github.com/jgilfelt/android-sqlite-asset-helper/",
									getApplicationContext());
							return true;
						}
					});

		Preference colourPicker = findPreference("colourpicker");
		if (colourPicker != null)
			colourPicker
					.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
						public boolean onPreferenceClick(Preference preference) {
							Prefs.openUrl("https://github.com/danielnilsson9/color-picker-view/",
									getApplicationContext());
							return true;
						}
					});

	}
}
