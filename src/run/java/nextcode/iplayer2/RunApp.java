/*
 * Runs the app once under Robolectric's native graphics in a landscape configuration. Without the
 * video property it builds SettingsActivity from the package's launch intent. With it, the shadow
 * media player is told the file's length from its MP4 header, storage reading is granted, and
 * PlayerActivity opens on a view intent. Its PlayerView then gets a surface, time passes, and the
 * elapsed and total texts and the play button's state are printed. Either way the decor view is
 * drawn into a bitmap and saved as PNG.
 */
package nextcode.iplayer2;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import nextcode.iplayer2.video.PlayerView;

/**
 * Starts the app in its host the way Android does: -Dvideo=FILE opens the player on that file as
 * an ACTION_VIEW intent would, without it the launcher screen opens. Prints what the screen shows
 * and writes its screenshot to -Dscreenshot (target/screenshot.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land")
public class RunApp
{
    @Test
    public void run() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        String video = System.getProperty("video", "");
        Activity activity;

        if (video.isEmpty())
        {
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            activity = Robolectric.buildActivity(SettingsActivity.class, launch).setup().get();
            // Runs the main-thread work that setup posted, such as the fragment transaction,
            // before anything is printed.
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("Launcher screen: " + activity.getClass().getSimpleName());
        }
        else
        {
            File file = new File(video).getAbsoluteFile();
            Uri uri = Uri.fromFile(file);
            // The host's part: the length that the device's decoder would report, and the user's
            // grant of storage access.
            int length = readMp4Duration(file);
            // The length is registered for the same data source the player will be given: the file
            // URI.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), new ShadowMediaPlayer.MediaInfo(length, 200));
            shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);

            Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "video/*");
            activity = Robolectric.buildActivity(PlayerActivity.class, view).setup().get();

            PlayerView playerView = (PlayerView) activity.findViewById(R.id.player_view);
            // The view's surface callback is invoked directly, with its current size, so the
            // player gets a surface to draw on.
            playerView.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0),
                    playerView.getWidth(), playerView.getHeight());

            // idleFor advances the main looper's clock 4 seconds, running delayed tasks; the real
            // 1.5-second sleep lets other threads finish, and idle then runs what they posted.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
            Thread.sleep(1500);
            shadowOf(Looper.getMainLooper()).idle();

            TextView elapsed = (TextView) activity.findViewById(R.id.elapsed_text_view);
            TextView total = (TextView) activity.findViewById(R.id.duration_text_view);
            ImageButton play = (ImageButton) activity.findViewById(R.id.play_button);
            // A pause icon on the button is read as playing.
            boolean playing = shadowOf(play.getDrawable()).getCreatedFromResId() == R.drawable.ic_pause_black_24dp;
            System.out.println("Playing " + file + ": " + elapsed.getText() + " / " + total.getText()
                    + ", button shows " + (playing ? "pause (playing)" : "play (paused)"));
        }

        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // A relative default path is resolved against the working directory.
        File out = new File(System.getProperty("screenshot", "target/screenshot.png")).getAbsoluteFile();
        try (OutputStream stream = new FileOutputStream(out))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screenshot: " + out);
    }

    /** The movie length in milliseconds from an MP4's mvhd box, or one minute when there is none. */
    private static int readMp4Duration(File file) throws IOException
    {
        // At most the first 4 << 20 = 4194304 bytes are read; an mvhd box beyond them is not
        // found, and the one-minute default is used.
        byte[] data = new byte[(int) Math.min(file.length(), 4 << 20)];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file)))
        {
            in.readFully(data);
        }
        // Scans byte by byte for the box type, stopping 28 bytes before the end.
        for (int i = 0; i + 28 < data.length; i++)
        {
            if (data[i] == 'm' && data[i + 1] == 'v' && data[i + 2] == 'h' && data[i + 3] == 'd')
            {
                // The buffer starts right after the type, at a 32-bit word whose top byte is the
                // version and whose rest holds flags.
                java.nio.ByteBuffer box = java.nio.ByteBuffer.wrap(data, i + 4, data.length - i - 4);
                boolean version1 = box.getInt() >>> 24 == 1;
                // Skips the creation and modification times, 64-bit each in version 1 and 32-bit
                // each in version 0.
                box.position(box.position() + (version1 ? 16 : 8));
                long timescale = box.getInt() & 0xffffffffL;
                long duration = version1 ? box.getLong() : box.getInt() & 0xffffffffL;
                // The timescale counts units per second: timescale 600 and duration 18000 give
                // 18000 * 1000 / 600 = 30000 ms.
                return (int) (duration * 1000 / timescale);
            }
        }
        return 60000;
    }
}
