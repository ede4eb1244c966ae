package com.rensavo.wurrd.activities;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.support.v7.app.AppCompatActivity;

import com.rensavo.wurrd.R;

/**
 * Edits the default shared preferences read by the notification manager, the thread managers and
 * the log wrapper; they follow changes through their preference listeners.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Added on first creation only. On recreation the fragment manager restores the fragment,
        // and adding again would stack a second one.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }
    }

    public static class SettingsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // PreferenceFragment stores these into the default shared preferences.
            addPreferencesFromResource(R.xml.preferences);
        }
    }
}
