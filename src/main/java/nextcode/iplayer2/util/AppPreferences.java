/*
 * Reads and writes app settings in the default SharedPreferences of the given context. Child-mode
 * and download keys are looked up from string resources through the context, while brightness,
 * volume and the first-run flag use fixed literal keys. Every setter writes with apply, so the
 * change is saved asynchronously.
 */
package nextcode.iplayer2.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import nextcode.iplayer2.R;

/**
 * Helper class that allows getting and setting Preferences.
 */
public class AppPreferences {
    private final SharedPreferences prefs;
    private final Context context;

    public AppPreferences(Context context) {
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        this.context = context;
    }

    private String getString(int id) {
        return context.getString(id);
    }

    /**
     * Falls back to 1234 when no pin is stored, so a caller that needs to know whether a pin was
     * ever set must ask hasChildModePin.
     */
    public String getChildModePin() {
        return prefs.getString(getString(R.string.key_child_mode_set_pin), "1234");
    }

    public void setScreenBrightness(float brightness) {
        prefs.edit().putFloat("nextcode.iplayer2.screenBrightness", brightness).apply();
    }

    public float getScreenBrightness() {
        return prefs.getFloat("nextcode.iplayer2.screenBrightness", 0.8f);
    }

    public void setPlayerVolume(float volume) {
        prefs.edit().putFloat("nextcode.iplayer2.playerVolume", volume).apply();
    }

    public float getPlayerVolume() {
        return prefs.getFloat("nextcode.iplayer2.playerVolume", 0.5f);
    }

    /**
     * Tests only that the key exists, not its value, so an empty stored pin still counts as
     * present.
     */
    public boolean hasChildModePin() {
        return prefs.contains(getString(R.string.key_child_mode_set_pin));
    }

    public boolean isPinEnabled() {
        return prefs.getBoolean(getString(R.string.key_child_mode_enable_pin),
                false);
    }

    public boolean isSliderEnabled() {
        return prefs.getBoolean(getString(R.string.key_child_mode_enable_slider),
                true);
    }

    public boolean isDownloadAllowed() {
        return prefs.getBoolean(getString(R.string.key_cast_allow_download),
                true);
    }

    boolean isFirstTime() {
        return prefs.getBoolean("nextcode.iplayer2.isFirstTime", true);
    }

    void markFirstTimeDone() {
        prefs.edit().putBoolean("nextcode.iplayer2.isFirstTime", false).apply();
    }
}
