/*
 * Shows a preference screen built from the settings resource; the platform saves changed values
 * itself.
 */
package com.solrevan.android.SimpleShopper;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Simple view to display user preferences
 *
 */

public class Settings extends PreferenceActivity {

	@Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Runs after super.onCreate so the activity is set up before preferences are added.
        addPreferencesFromResource(R.layout.settings);
    }
}
