/*
 * Shows the preference screen inflated from the preferences XML resource and has no logic of its
 * own; the framework stores each edited value under its key.
 */
package com.meltetix.tragomsrpskihsvetinja;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings that MainActivity reads from the default SharedPreferences: mobile data use, the
 * automatic update frequency and how many rows each list loads.
 */
public class SettingsActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Comes after super.onCreate, where PreferenceActivity sets up the preference manager that
		// this inflation needs.
		addPreferencesFromResource(R.xml.preferences);
	}
}
