package com.brirofen.mediaconverter;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Stores the options that MainActivity reads from the default SharedPreferences: themePref,
 * settings_text (the output folder) and settings_list (the file-naming rule).
 */
@SuppressWarnings("deprecation")
public class SettingsActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
