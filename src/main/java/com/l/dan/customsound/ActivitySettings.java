/*
 * Shows the settings screen and keeps four checkboxes in step with boolean values in Prefs. Each
 * checkbox is found by a pref_ key in the resource but mirrors a different Prefs key. When the
 * screen opens, each checked state is loaded from that Prefs key with its own default, and each
 * change is written back to the same key.
 */
package com.l.dan.customsound;

import android.content.Context;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.ViewGroup;

public class ActivitySettings extends PreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.settings);


		// Zeroing the list container's padding lets the rows reach the screen edges.
		ViewGroup root = (ViewGroup) getListView().getParent();
		root.setPadding(0, 0, 0, 0);

		// The application context is captured once for the initial loads, while the listeners
		// fetch it again when they run.
		final Context appContext = getApplicationContext();

		CheckBoxPreference preference_volume = (CheckBoxPreference) findPreference("pref_sound_volume");
		if (preference_volume != null) {
			// Defaults differ per setting: intensity_enabled is off unless a value is stored,
			// while the other three start on.
			preference_volume.setChecked(Prefs.loadBoolean(
					"intensity_enabled", false, appContext));
			preference_volume
					.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
						public boolean onPreferenceChange(
								Preference preference, Object newValue) {

							// The new value is converted through its string form, so only a value
							// that prints as true (ignoring case) is saved as true; anything else
							// saves false.
							Prefs.saveBoolean(
									"intensity_enabled",
									Boolean.valueOf(newValue.toString()),
									getApplicationContext());

							// Returning true lets the checkbox take the new state; returning false
							// would reject the click and leave the box unchanged.
							return true;
						}
					});
		}

		CheckBoxPreference preference_multiple_mode = (CheckBoxPreference) findPreference("pref_multiple_mode");
		if (preference_multiple_mode != null) {
			preference_multiple_mode.setChecked(Prefs.loadBoolean(
					"multiple_enabled", true, appContext));
			preference_multiple_mode
					.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
						public boolean onPreferenceChange(
								Preference preference, Object newValue) {

							Prefs.saveBoolean(
									"multiple_enabled",
									Boolean.valueOf(newValue.toString()),
									getApplicationContext());

							return true;
						}
					});
		}

		CheckBoxPreference preference_toggle_mode = (CheckBoxPreference) findPreference("pref_toggle_mode");
		if (preference_toggle_mode != null) {
			preference_toggle_mode.setChecked(Prefs.loadBoolean(
					"toggle_enabled", true, appContext));
			preference_toggle_mode
					.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
						public boolean onPreferenceChange(
								Preference preference, Object newValue) {

							Prefs.saveBoolean(
									"toggle_enabled",
									Boolean.valueOf(newValue.toString()),
									getApplicationContext());

							return true;
						}
					});
		}

		CheckBoxPreference preference_keep_alive = (CheckBoxPreference) findPreference("pref_keep_alive");
		if (preference_keep_alive != null) {
			preference_keep_alive.setChecked(Prefs.loadBoolean(
					"keep_alive", true, appContext));
			preference_keep_alive
					.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
						public boolean onPreferenceChange(
								Preference preference, Object newValue) {

							Prefs.saveBoolean(
									"keep_alive",
									Boolean.valueOf(newValue.toString()),
									getApplicationContext());

							return true;
						}
					});
		}
	}
}
