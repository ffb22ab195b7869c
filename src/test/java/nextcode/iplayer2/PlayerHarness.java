/*
 * Sets up and opens PlayerActivity under Robolectric and gives tests handles on it. The
 * constructor must run before open. It registers a create listener that keeps the MediaPlayer the
 * activity creates, registers media info for the video so the shadow player can prepare it, and
 * grants storage permission. open builds the activity through its full setup and then fires the
 * surface-available callback. idle advances the paused main looper's clock, and drag replays
 * one-finger gestures.
 */
package nextcode.iplayer2;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

import nextcode.iplayer2.video.PlayerView;

/** Opens PlayerActivity as Android does, with the host's media player and surface. */
class PlayerHarness
{
    /**
     * The registered media info and the default view intent both use this URI, so they must match.
     */
    static final Uri VIDEO = Uri.parse("file:///sdcard/Movies/clip.mp4");

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Duration and timed events of the clip, on which tests schedule buffer underruns.
     */
    final ShadowMediaPlayer.MediaInfo media;
    /**
     * Filled in by the create listener when the activity builds its player, and null until then.
     */
    MediaPlayer mediaPlayer;
    ActivityController<PlayerActivity> controller;
    PlayerActivity activity;

    PlayerHarness(int durationMs)
    {
        this(durationMs, VIDEO);
    }

    PlayerHarness(int durationMs, Uri video)
    {
        // The create listener is static, so the most recently constructed harness receives each
        // new player.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mediaPlayer = player);
        // A 100 ms preparation delay, which the 300 ms idle in newSurface covers.
        media = new ShadowMediaPlayer.MediaInfo(durationMs, 100);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, video), media);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** Marks the tutorial as seen, as a later run finds it. */
    PlayerHarness tutorialSeen()
    {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("nextcode.iplayer2.isFirstTime", false).commit();
        return this;
    }

    PlayerActivity open()
    {
        return open(new Intent(Intent.ACTION_VIEW, VIDEO));
    }

    PlayerActivity open(Uri video)
    {
        return open(new Intent(Intent.ACTION_VIEW, video));
    }

    PlayerActivity open(Intent intent)
    {
        // setup takes the activity through create, start, resume and visible before the surface is
        // signalled.
        controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        activity = controller.get();
        newSurface();
        return activity;
    }

    /** The video view's surface appears, as on opening or returning to the player. */
    void newSurface()
    {
        PlayerView playerView = view(R.id.player_view);
        // The surface is announced by calling the view's listener directly, with a new texture and
        // the view's current size.
        playerView.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), playerView.getWidth(), playerView.getHeight());
        // 300 ms lets the 100 ms preparation delay pass.
        idle(300);
    }

    @SuppressWarnings("unchecked")
    <T extends View> T view(int id)
    {
        // Unchecked cast to the caller's type, so a wrong type fails at the call site.
        return (T) activity.findViewById(id);
    }

    /** The overlay window of a running mode, null when none shows. */
    FrameLayout overlay()
    {
        // Overlay windows are views added through the window manager, and the one containing the
        // video view is returned.
        ShadowWindowManagerImpl windowManager = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        for (View window : windowManager.getViews())
            if (window.findViewById(R.id.video_view) != null)
                return (FrameLayout) window;
        return null;
    }

    static void idle(long ms)
    {
        // Advances the main looper's clock by ms, running the tasks that fall due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** A one-finger gesture through the given points, 10 ms apart. */
    static void drag(View view, float... xy)
    {
        long down = SystemClock.uptimeMillis();
        // Coordinates come in x, y pairs, with the first pair a DOWN and the last an UP. 4 values
        // give a tap, 8 give down, two moves and up, and with no values nothing is sent.
        int last = xy.length - 2;
        for (int i = 0; i <= last; i += 2)
        {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == last ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // i steps by 2, so i * 5 spaces the events 10 ms apart.
            MotionEvent event = MotionEvent.obtain(down, down + i * 5, action, xy[i], xy[i + 1], 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
    }
}
