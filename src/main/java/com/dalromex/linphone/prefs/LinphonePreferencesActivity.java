/*
 * Shows a settings screen built from the preferences XML resource; Android's preference framework
 * loads and saves each entry.
 */
package com.dalromex.linphone.prefs;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.qualanor.R;

/**
 * The SIP account settings.
 */
public class LinphonePreferencesActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
