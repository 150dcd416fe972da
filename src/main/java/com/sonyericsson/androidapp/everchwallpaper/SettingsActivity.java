/*
 * Shows a preference screen inflated from XML, where tapping the open-source header preference
 * opens a dialog. The click handler only asks for dialog DIALOG_ID. onCreateDialog then builds
 * that dialog with the header as its title and the settings layout as its content.
 */
package com.sonyericsson.androidapp.everchwallpaper;

import android.app.Dialog;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

/**
 * Show the settings activity, for now that just means showing the open source acknowledgments
 */
public class SettingsActivity extends PreferenceActivity {

    /**
     * Passed to showDialog and matched again in onCreateDialog.
     */
    protected static final int DIALOG_ID = 1;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);

        // The preference is looked up by the header string used as its key, so that string must
        // match a key in the settings XML.
        Preference ossPreference = findPreference(getString(R.string.EVERCHLWP_APP_OSS_HEADER));
        ossPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(final Preference preference) {
                showDialog(DIALOG_ID);
                return true;
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;

        if (DIALOG_ID == id) {
            dialog = new Dialog(this);
            dialog.setTitle(R.string.EVERCHLWP_APP_OSS_HEADER);
            dialog.setContentView(R.layout.settings);
        } else {
            // Any other id is left to the default handling.
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }
}
