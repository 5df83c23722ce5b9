package com.dalromex.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Typed access to the app's shared preferences. An unset string reads as null, an unset boolean
 * as false and an unset integer as 0.
 */
public class PreferencesWrapper {

	private final SharedPreferences preferences;

	public PreferencesWrapper(Context aContext) {
		preferences = PreferenceManager.getDefaultSharedPreferences(aContext);
	}

	public String getPreferenceStringValue(String key) {
		return preferences.getString(key, null);
	}

	public void setPreferenceStringValue(String key, String value) {
		preferences.edit().putString(key, value).commit();
	}

	public boolean getPreferenceBooleanValue(String key) {
		return preferences.getBoolean(key, false);
	}

	public void setPreferenceBooleanValue(String key, boolean value) {
		preferences.edit().putBoolean(key, value).commit();
	}

	public int getPreferenceIntegerValue(String key) {
		return preferences.getInt(key, 0);
	}
}
