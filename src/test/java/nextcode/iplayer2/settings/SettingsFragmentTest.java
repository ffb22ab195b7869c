/*
 * Opens SettingsActivity and drives its PreferenceFragment as a user would, then reads the outcome
 * back through AppPreferences. Items are tapped through the preference screen's list adapter, and
 * dialog buttons are pressed. Each test gets a fresh activity from the Before method. Helpers idle
 * the main looper after every tap so that dialogs and listeners have run before assertions. For
 * the child-mode PIN, tapping the enable switch opens a dialog and the PIN is typed into
 * PinEditTextPreference's EditText; the positive or negative button then decides what is stored.
 */
package nextcode.iplayer2.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.widget.ListAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import nextcode.iplayer2.R;
import nextcode.iplayer2.SettingsActivity;
import nextcode.iplayer2.util.AppPreferences;
import nextcode.iplayer2.util.PinEditTextPreference;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest
{
    private SettingsActivity activity;
    private PreferenceFragment fragment;
    private AppPreferences preferences;

    @Before
    public void openSettings()
    {
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The settings fragment is the one placed in the activity's content view.
        fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        preferences = new AppPreferences(activity);
    }

    private Preference preference(int keyId)
    {
        return fragment.findPreference(activity.getString(keyId));
    }

    /** Taps the preference in the list, as a user does. */
    private void click(int keyId)
    {
        // Items are matched by identity against the preference for the key. Each matching position
        // is clicked through the screen's item click handler, with no parent view.
        PreferenceScreen screen = fragment.getPreferenceScreen();
        ListAdapter items = screen.getRootAdapter();
        for (int i = 0; i < items.getCount(); i++)
            if (items.getItem(i) == preference(keyId))
                screen.onItemClick(null, null, i, 0);
        // Lets dialogs and listeners posted by the click run.
        ShadowLooper.idleMainLooper();
    }

    /** Turns the PIN switch on and types the PIN into the dialog that opens; returns the dialog. */
    private AlertDialog enablePin(String pin)
    {
        click(R.string.key_child_mode_enable_pin);
        // The dialog opened by the tap is the latest alert dialog, and it must exist before the
        // PIN is typed.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        ((PinEditTextPreference) preference(R.string.key_child_mode_set_pin)).getEditText().setText(pin);
        return dialog;
    }

    private void press(AlertDialog dialog, int button)
    {
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aValidPinTurnsThePinOnAndIsTheOneChildModeAsksFor()
    {
        AlertDialog dialog = enablePin("2580");
        // Neither back nor an outside tap may close the dialog, leaving only its buttons.
        assertFalse(shadowOf(dialog).isCancelable());
        assertFalse(shadowOf(dialog).isCancelableOnTouchOutside());
        press(dialog, DialogInterface.BUTTON_POSITIVE);

        assertFalse(dialog.isShowing());
        assertTrue(preferences.isPinEnabled());
        assertEquals("2580", preferences.getChildModePin());
    }

    @Test
    public void aShortPinShowsTheErrorAndKeepsTheDialogOpen()
    {
        // A two-digit PIN is rejected. The dialog stays open, the error text is the format filled
        // with 4, and no PIN is stored.
        AlertDialog dialog = enablePin("25");
        press(dialog, DialogInterface.BUTTON_POSITIVE);

        assertTrue(dialog.isShowing());
        assertEquals(String.format(activity.getString(R.string.pin_error_format), 4),
                ((PinEditTextPreference) preference(R.string.key_child_mode_set_pin)).getEditText().getError().toString());
        assertFalse(preferences.hasChildModePin());
    }

    @Test
    public void cancelTurnsTheSwitchOffOnlyWhenNoPinIsStored()
    {
        SwitchPreference pinSwitch = (SwitchPreference) preference(R.string.key_child_mode_enable_pin);
        // Cancelling with no PIN stored must leave the switch off.
        press(enablePin(""), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(pinSwitch.isChecked());

        press(enablePin("2580"), DialogInterface.BUTTON_POSITIVE);
        // Tapping the checked switch is expected to turn it off.
        click(R.string.key_child_mode_enable_pin);
        assertFalse(pinSwitch.isChecked());
        // Cancelling when a PIN is already stored keeps the switch on and keeps the stored PIN
        // rather than the typed 1.
        press(enablePin("1"), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(pinSwitch.isChecked());
        assertEquals("2580", preferences.getChildModePin());
    }

    @Test
    public void theSwitchesStoreWhatAppPreferencesReads()
    {
        // One tap on each switch is expected to leave both settings off as AppPreferences reads
        // them.
        click(R.string.key_child_mode_enable_slider);
        click(R.string.key_cast_allow_download);
        assertFalse(preferences.isSliderEnabled());
        assertFalse(preferences.isDownloadAllowed());
    }

    @Test
    public void shareAppSendsTheStoreLink()
    {
        // The share item must start a plain-text send intent whose text is the store URI string
        // resource.
        click(R.string.key_about_share_app);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals(activity.getString(R.string.play_store_uri), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aboutShowsTheVersionLine()
    {
        // The version preference's summary must read exactly this text.
        assertEquals("iPlayer 2.0", preference(R.string.key_about_version).getSummary().toString());
    }
}
