package com.sytelix.android.tas.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.sytelix.android.tas.R;

/**
 * Edits the impact labels (pref_impact_*) and the alert and category that new tasks start with.
 */
public class TASSettingsActivity extends SherlockPreferenceActivity {

    public static Intent startActivity(Activity activity) {
        Intent i = new Intent(activity, TASSettingsActivity.class);
        activity.startActivity(i);
        return i;
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
