package nextcode.iplayer2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import nextcode.iplayer2.video.PlayerView;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest
{
    @Test
    public void viewIntentPlaysTheVideo() throws Exception
    {
        Uri uri = Uri.parse("file:///sdcard/Movies/clip.mp4");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), uri),
                new ShadowMediaPlayer.MediaInfo(60000, 100));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);

        ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class,
                new Intent(Intent.ACTION_VIEW, uri)).setup();
        PlayerActivity activity = controller.get();
        PlayerView playerView = (PlayerView) activity.findViewById(R.id.player_view);
        playerView.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1080, 1920);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();

        TextView elapsed = (TextView) activity.findViewById(R.id.elapsed_text_view);
        TextView duration = (TextView) activity.findViewById(R.id.duration_text_view);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seek_bar);
        ImageButton play = (ImageButton) activity.findViewById(R.id.play_button);
        assertEquals("01:00", duration.getText().toString());
        assertNotEquals("00:00", elapsed.getText().toString());
        assertTrue(seekBar.getProgress() > 0);
        assertEquals(R.drawable.ic_pause_black_24dp, shadowOf(play.getDrawable()).getCreatedFromResId());

        controller.pause().stop().destroy();
    }
}
