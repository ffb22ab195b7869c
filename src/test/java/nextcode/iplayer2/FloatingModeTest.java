/*
 * Robolectric tests for the popup button. The button moves the playing video into the FloatingMode
 * service's overlay window, which can be dragged, resized within the screen and double-tapped back
 * into the player. popup() grants the overlay permission, taps the button and builds the service
 * from the recorded start intent, and closeWindow destroys it after each test. The 640x480 dp
 * screen in @Config sets the bounds that the resize test checks against.
 */
package nextcode.iplayer2;

import static nextcode.iplayer2.PlayerHarness.drag;
import static nextcode.iplayer2.PlayerHarness.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.TransitionDrawable;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.VideoView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import nextcode.iplayer2.features.FloatingMode;
import nextcode.iplayer2.features.OverlayVideoService;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h480dp")
public class FloatingModeTest
{
    /**
     * JUnit creates a new instance for each test, so each test gets its own harness and service
     * field.
     */
    private final PlayerHarness harness = new PlayerHarness(60000).tutorialSeen();
    private ServiceController<FloatingMode> service;

    @After
    public void closeWindow()
    {
        // Null when popup() never ran or the test already destroyed the service.
        if (service != null)
            service.destroy();
    }

    /** Taps the popup button and starts the service as Android would; returns its start intent. */
    private Intent popup()
    {
        // With the overlay permission granted, the tap starts the service instead of opening the
        // system screen.
        ShadowSettings.setCanDrawOverlays(true);
        harness.view(R.id.popup_button).performClick();
        Intent start = shadowOf(harness.app).getNextStartedService();
        // Robolectric only records the start, so the service is built from that intent and run
        // through onCreate, then onStartCommand with start id 1.
        service = Robolectric.buildService(FloatingMode.class, start).create().startCommand(0, 1);
        return start;
    }

    private FrameLayout overlay()
    {
        return harness.overlay();
    }

    private static void touch(View view, int action, float x, float y)
    {
        // Down time and event time are both now, and the meta state is 0. The event goes back to
        // the pool once it has been dispatched.
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void popupButtonMovesTheVideoIntoAWindowThatReturnsToThePlayer()
    {
        harness.open();
        idle(2000);
        // Taken before the tap. The start extras and the window's video must both match it.
        int position = harness.mediaPlayer.getCurrentPosition();
        Intent start = popup();

        assertEquals(FloatingMode.class.getName(), start.getComponent().getClassName());
        assertEquals(PlayerHarness.VIDEO.toString(), start.getStringExtra("nextcode.iplayer2.videoUri"));
        assertEquals(position, start.getIntExtra("nextcode.iplayer2.videoSeekPosition", -1));
        assertTrue(shadowOf(harness.app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

        FrameLayout overlay = overlay();
        VideoView videoView = overlay.findViewById(R.id.video_view);
        assertEquals(position, videoView.getCurrentPosition());
        assertTrue(videoView.isPlaying());
        shadowOf(videoView).setDuration(60000);

        // A move from (10,10) to (60,40) shifts the window by the same delta, so x becomes 50 and
        // y becomes 30.
        touch(overlay, MotionEvent.ACTION_DOWN, 10, 10);
        touch(overlay, MotionEvent.ACTION_MOVE, 60, 40);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) overlay.getLayoutParams();
        assertEquals(50, params.x);
        assertEquals(30, params.y);
        touch(overlay, MotionEvent.ACTION_UP, 60, 40);

        // Two drags that do not move, 100 apart, count as a double tap. It reopens PlayerActivity
        // with the same video and position and stops the service.
        drag(overlay, 60, 40, 60, 40);
        idle(100);
        drag(overlay, 60, 40, 60, 40);
        Intent player = shadowOf(harness.app).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(PlayerHarness.VIDEO.toString(), player.getStringExtra("nextcode.iplayer2.videoUri"));
        assertEquals(position, player.getIntExtra("nextcode.iplayer2.videoSeekPosition", -1));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // Destroying the service clears OverlayVideoService's static controller and removes the
        // window.
        service.destroy();
        service = null;
        assertNull(OverlayVideoService.getController());
        assertNull(overlay());
    }

    @Test
    public void withoutOverlayPermissionThePopupButtonOpensTheSystemScreen()
    {
        ShadowSettings.setCanDrawOverlays(false);
        harness.open();
        harness.view(R.id.popup_button).performClick();
        Intent intent = shadowOf(harness.app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, intent.getAction());
        // The settings screen is opened for this app's own package URI.
        assertEquals("package:nextcode.iplayer2", intent.getDataString());
        assertNull(shadowOf(harness.app).getNextStartedService());
    }

    @Test
    public void resizingKeepsTheAspectRatioWithinTheBoundsAndASecondTapCloses()
    {
        harness.open();
        popup();
        FrameLayout overlay = overlay();
        View videoView = overlay.findViewById(R.id.video_view);
        // Gives the video a 320x180 size, a 16:9 ratio, for the resize to start from.
        videoView.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(180, View.MeasureSpec.EXACTLY));
        View resize = overlay.findViewById(R.id.resize_button);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) overlay.getLayoutParams();

        // Sizes follow the drag's vertical offset from the down point: 180+90 = 270 high, and
        // 270*16/9 = 480 wide.
        touch(resize, MotionEvent.ACTION_DOWN, 0, 0);
        touch(resize, MotionEvent.ACTION_MOVE, 0, 90);
        assertEquals(480, params.width);
        assertEquals(270, params.height);
        // An offset of -100 (80 high) and one of 320 (500 high, taller than the 480 screen) both
        // leave the last in-bounds size of 480x270.
        touch(resize, MotionEvent.ACTION_MOVE, 0, -100);
        touch(resize, MotionEvent.ACTION_MOVE, 0, 320);
        assertEquals(480, params.width);
        assertEquals(270, params.height);
        // Offset -60 gives 120 high and 120*16/9 = 213.3, which is kept as 213 wide.
        touch(resize, MotionEvent.ACTION_MOVE, 0, -60);
        assertEquals(213, params.width);
        assertEquals(120, params.height);

        // A second tap on the popup button closes the window by stopping the service.
        harness.view(R.id.popup_button).performClick();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void atTheEndTheWindowStartsFromZeroAndATapDimsOnlyOnce()
    {
        harness.open();
        // Idling past the 60000 end leaves the player finished, so the window is handed position
        // 0.
        idle(61000);
        Intent start = popup();
        assertEquals(0, start.getIntExtra("nextcode.iplayer2.videoSeekPosition", -1));

        FrameLayout overlay = overlay();
        VideoView videoView = overlay.findViewById(R.id.video_view);
        // Reads mTo, TransitionDrawable's private target alpha. 255 means the dim has run forward,
        // and 0 means it has been reversed.
        TransitionDrawable dim = (TransitionDrawable) videoView.getBackground();
        drag(overlay, 10, 10, 10, 10);
        idle(400);
        assertFalse(videoView.isPlaying());
        assertEquals(255, (int) ReflectionHelpers.getField(dim, "mTo"));

        // The end of the video leaves the dim as it is, so a paused window is not dimmed twice.
        shadowOf(videoView).getOnCompletionListener().onCompletion(null);
        assertEquals(255, (int) ReflectionHelpers.getField(dim, "mTo"));
        // The next tap plays the video again and reverses the dim to 0.
        drag(overlay, 10, 10, 10, 10);
        idle(400);
        assertTrue(videoView.isPlaying());
        assertEquals(0, (int) ReflectionHelpers.getField(dim, "mTo"));
    }
}
