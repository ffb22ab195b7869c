package nextcode.iplayer2;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import nextcode.iplayer2.settings.SettingsFragment;

/**
 * The launcher screen: hosts the settings. Videos are opened from other apps into PlayerActivity.
 */
public class SettingsActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null)
        {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }
    }
}
