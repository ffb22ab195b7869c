/*
 * Preference screen that loads the settings XML, shows the app version as a summary, asks for a
 * PIN when the PIN switch is turned on, and shares the app from the about entry. onCreate sets the
 * activity and preference helper before setupPreferences installs the listeners that use them.
 */
package nextcode.iplayer2.settings;

import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.support.v7.app.AppCompatActivity;

import nextcode.iplayer2.R;
import nextcode.iplayer2.util.AppPreferences;
import nextcode.iplayer2.util.IntentBuilder;
import nextcode.iplayer2.util.PinEditTextPreference;

public class SettingsFragment extends PreferenceFragment {
    private AppCompatActivity activity;
    private AppPreferences pinManager;


    private void setupPreferences() {
        final PinEditTextPreference pinPreference = (PinEditTextPreference) findPreference(getString(R.string.key_child_mode_set_pin));
        final SwitchPreference pinSwitch = (SwitchPreference) findPreference(getString(R.string.key_child_mode_enable_pin));

        pinSwitch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Returning true accepts the switch change at once. When it is turned on, the PIN
                // dialog opens, and cancelling it with no PIN stored turns the switch back off;
                // turning it off does nothing more.
                if ((boolean) newValue) {
                    pinPreference.setCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (!pinManager.hasChildModePin()) {
                                pinSwitch.setChecked(false);
                            }
                        }
                    });

                    pinPreference.showPinDialog();
                }

                return true;
            }
        });

        Preference shareApp = findPreference(getString(R.string.key_about_share_app));
        shareApp.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                IntentBuilder.create(activity).shareApp();
                return true;
            }
        });
    }

    /**
     * Returns null when the package is not found, and onCreate then leaves the version summary
     * unset.
     */
    private String getAppVersionName() {
        String versionName = null;
        try {
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo("nextcode.iplayer2", 0);
            versionName = String.format("iPlayer %1$s", packageInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            // Ignore exception, do nothing.
        }

        return versionName;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        activity = (AppCompatActivity) getActivity();
        pinManager = new AppPreferences(activity);

        Preference appVersionPreference = findPreference(getString(R.string.key_about_version));
        if (getAppVersionName() != null) {
            appVersionPreference.setSummary(getAppVersionName());
        }

        setupPreferences();
    }
}
