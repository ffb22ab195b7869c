/*
 * Drives PlayerActivity end to end through PlayerHarness. Each test opens the activity with a view
 * intent or an app intent. It then advances the main looper's clock with idle and feeds touch
 * gestures with drag or the local pinch. Finally it checks views, the shadow media player, window
 * attributes and stored preferences. JUnit builds a new test instance per test, so each test opens
 * its own activity over a 60 s clip, and tests that reopen the screen first pause and destroy the
 * previous controller. Private fields of the view and the activity are read by reflection.
 */
package nextcode.iplayer2;

import static nextcode.iplayer2.PlayerHarness.drag;
import static nextcode.iplayer2.PlayerHarness.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Matrix;
import android.os.Looper;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.getkeepsafe.taptargetview.TapTargetView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.h;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import nextcode.iplayer2.util.AppPreferences;
import nextcode.iplayer2.util.IntentBuilder;
import nextcode.iplayer2.video.PlayerView;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest
{
    /**
     * 60 000 ms of media, which the duration label is expected to show as 01:00.
     */
    private final PlayerHarness harness = new PlayerHarness(60000);

    /**
     * Returns the resource id that the button's current drawable was created from, so tests can
     * tell the play icon from the pause icon.
     */
    private int iconOf(int buttonId)
    {
        ImageButton button = harness.view(buttonId);
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    private String indicatorText()
    {
        return ((TextView) harness.view(R.id.indicator_text_view)).getText().toString();
    }

    @Test
    public void viewIntentPlaysTheVideo() throws Exception
    {
        // Opening also makes the surface available and idles 300 ms, so the player has been
        // prepared before the checks.
        harness.open();
        idle(3000);
        Thread.sleep(1600);
        shadowOf(Looper.getMainLooper()).idle();

        // 01:00 comes from the 60 000 ms duration, and a nonzero elapsed time and progress show
        // that playback advanced.
        assertEquals("01:00", ((TextView) harness.view(R.id.duration_text_view)).getText().toString());
        assertNotEquals("00:00", ((TextView) harness.view(R.id.elapsed_text_view)).getText().toString());
        assertTrue(((SeekBar) harness.view(R.id.seek_bar)).getProgress() > 0);
        assertEquals(R.drawable.ic_pause_black_24dp, iconOf(R.id.play_button));
    }

    @Test
    public void appExtrasSeekOnceReadyAndThePlayButtonFollowsPlayback()
    {
        // The underrun starts 2 s after the 50 s start position and lasts 500 ms, so the spinner
        // is expected to be visible at +2000 ms and gone by +2600 ms.
        harness.media.scheduleBufferUnderrunAtOffset(52000, 500);
        Intent intent = IntentBuilder.create(harness.app).withTarget(PlayerActivity.class)
                .withUri(PlayerHarness.VIDEO).withMimeType("video/mp4").withSeekPosition(50000).build();
        harness.open(intent);
        // The seek position carried in the intent must already be applied when open returns.
        assertTrue(harness.mediaPlayer.getCurrentPosition() >= 50000);

        View spinner = harness.view(R.id.progress_bar);
        idle(2000);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        idle(600);
        assertEquals(View.INVISIBLE, spinner.getVisibility());

        // Pausing with the button switches its icon to the play arrow.
        harness.view(R.id.play_button).performClick();
        assertFalse(harness.mediaPlayer.isPlaying());
        assertEquals(R.drawable.ic_play_arrow_black_24dp, iconOf(R.id.play_button));
        SeekBar seekBar = harness.view(R.id.seek_bar);
        // A down and an up at a quarter of the bar's width, which is a tap that seeks while
        // paused.
        drag(seekBar, seekBar.getWidth() * 0.25f, seekBar.getHeight() / 2f, seekBar.getWidth() * 0.25f, seekBar.getHeight() / 2f);
        idle(2000);
        // The elapsed label must match the player's position in whole seconds, as DateUtils
        // formats it.
        assertEquals(DateUtils.formatElapsedTime(harness.mediaPlayer.getCurrentPosition() / 1000), ((TextView) harness.view(R.id.elapsed_text_view)).getText().toString());
        int paused = harness.mediaPlayer.getCurrentPosition();
        // Pause and resume followed by a fresh surface is what returning to the screen looks like,
        // and the paused position must survive it.
        harness.controller.pause().resume();
        harness.newSurface();
        assertEquals(paused, harness.mediaPlayer.getCurrentPosition());
        harness.view(R.id.play_button).performClick();
        assertTrue(harness.mediaPlayer.isPlaying());
        assertEquals(R.drawable.ic_pause_black_24dp, iconOf(R.id.play_button));

        // The last pixel inside the track's right padding, which is expected to seek to at least
        // 58 s of the 60 s clip.
        float end = seekBar.getWidth() - seekBar.getPaddingRight() - 1;
        drag(seekBar, end, seekBar.getHeight() / 2f, end, seekBar.getHeight() / 2f);
        idle(1);
        assertTrue(harness.mediaPlayer.getCurrentPosition() >= 58000);
        // Three more seconds run past the end of the clip, after which the icon is back to the
        // play arrow.
        idle(3000);
        assertEquals(R.drawable.ic_play_arrow_black_24dp, iconOf(R.id.play_button));
    }

    @Test
    public void swipesSeekFiveSecondsWithTheIndicator()
    {
        harness.open();
        PlayerView playerView = harness.view(R.id.player_view);
        int before = harness.mediaPlayer.getCurrentPosition();

        // A rightward swipe of 300 px in 100 px steps is expected to seek forward by five seconds
        // and show the five-second label at full opacity.
        drag(playerView, 100, 200, 200, 200, 300, 200, 400, 200);
        idle(1);
        // The expected position is rounded down to a whole second before adding 5000, with 200 ms
        // slack: from 12 340 ms it is 12 000 + 5000 = 17 000.
        assertEquals(before / 1000 * 1000 + 5000, harness.mediaPlayer.getCurrentPosition(), 200);
        assertEquals(harness.activity.getString(R.string.five_sec), indicatorText());
        assertEquals(1f, harness.view(R.id.indicator_view).getAlpha(), 0f);

        // The mirror swipe back by the same distance returns to the whole second the first seek
        // started from.
        drag(playerView, 400, 200, 300, 200, 200, 200, 100, 200);
        idle(1);
        assertEquals(before / 1000 * 1000, harness.mediaPlayer.getCurrentPosition(), 200);
        // After 1.1 s without input the indicator is expected to have faded to fully transparent.
        idle(1100);
        assertEquals(0f, harness.view(R.id.indicator_view).getAlpha(), 0f);
    }

    @Test
    public void verticalScrollsSetVolumeOnTheRightAndBrightnessOnTheLeft()
    {
        harness.open();
        PlayerView playerView = harness.view(R.id.player_view);
        // Gestures at the right quarter point control volume, and those at the left quarter point
        // control brightness.
        float right = playerView.getWidth() * 0.75f, left = playerView.getWidth() * 0.25f;

        // A 100 px upward scroll on the right is expected to show 60 on the indicator.
        drag(playerView, right, 300, right, 300, right, 200, right, 200);
        assertEquals("60", indicatorText());
        // A downward scroll on the left also reads 60, and the window brightness is expected to
        // follow as 0.6.
        drag(playerView, left, 100, left, 100, left, 300, left, 300);
        assertEquals("60", indicatorText());
        assertEquals(0.6f, harness.activity.getWindow().getAttributes().screenBrightness, 0.001f);

        // Pausing and destroying the activity must leave the volume stored, read back through
        // AppPreferences as 0.6.
        harness.controller.pause();
        harness.controller.destroy();
        assertEquals(0.6f, new AppPreferences(harness.app).getPlayerVolume(), 0.001f);
        // A second harness opening a new activity must start with the stored brightness of 0.6.
        PlayerHarness next = new PlayerHarness(60000);
        next.open();
        assertEquals(0.6f, next.activity.getWindow().getAttributes().screenBrightness, 0.001f);
    }

    /** Two fingers on a horizontal line around x = 160, y = 200, spreading from one span to another. */
    private static void pinch(View view, float fromSpan, float toSpan)
    {
        long down = SystemClock.uptimeMillis();
        // Pointer ids 0 and 1, and only the second needs setting because a new PointerProperties
        // has id 0.
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        ids[1].id = 1;
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        // Down, then the second finger down at pointer index 1, three moves, then the second
        // finger up at index 1; no final ACTION_UP is sent in this loop.
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)};
        for (int i = 0; i < actions.length; i++)
        {
            // The span stays at fromSpan for the first two events, then moves a third of the way
            // per move. For 180 to 300 the spans are 180, 180, 220, 260, 300, 300, so the fingers
            // start at x 70 and 250 and end at 10 and 310.
            float span = fromSpan + (toSpan - fromSpan) * Math.max(0, Math.min(i - 1, 3)) / 3;
            at[0].x = 160 - span / 2;
            at[1].x = 160 + span / 2;
            at[0].y = at[1].y = 200;
            // Events are 20 ms apart, and the first carries one pointer while the rest carry two.
            MotionEvent event = MotionEvent.obtain(down, down + i * 20, actions[i], i == 0 ? 1 : 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
        // The loop leaves the first finger down, so a tap at its last position finishes the touch
        // stream before the next gesture.
        drag(view, at[0].x, 200, at[0].x, 200);
    }

    @Test
    public void pinchZoomsUpToFourTimesADragPansAndTheAspectButtonFitsAgain()
    {
        harness.open();
        PlayerView playerView = harness.view(R.id.player_view);
        pinch(playerView, 180, 300);
        float zoom = ReflectionHelpers.getField(playerView, "scaleFactor");
        // One pinch from 180 to 300 px is expected to zoom beyond 1.2 but stay below 4.
        assertTrue(String.valueOf(zoom), zoom > 1.2f && zoom < 4f);

        float[] before = new float[9], after = new float[9];
        playerView.getTransform(null).getValues(before);
        // A 2 px leftward drag at constant y. The horizontal translation must move by 2 px times
        // the zoom, for example by 4 at zoom 2, while the vertical translation stays put.
        drag(playerView, 200, 200, 198, 200, 198, 200);
        playerView.getTransform(null).getValues(after);
        assertEquals(before[Matrix.MTRANS_X] - 2 * zoom, after[Matrix.MTRANS_X], 0.01f);
        assertEquals(before[Matrix.MTRANS_Y], after[Matrix.MTRANS_Y], 0.01f);

        // After six more pinches the factor must be exactly 4, the upper limit.
        for (int i = 0; i < 6; i++)
            pinch(playerView, 180, 300);
        assertEquals(4f, ReflectionHelpers.getField(playerView, "scaleFactor"), 0f);

        // The aspect ratio button resets the zoom to 1.
        harness.view(R.id.aspect_ratio_button).performClick();
        assertEquals(1f, ReflectionHelpers.getField(playerView, "scaleFactor"), 0f);
    }

    @Test
    public void volumeAndBrightnessStayBetweenZeroAndHundred()
    {
        harness.open();
        PlayerView playerView = harness.view(R.id.player_view);
        float right = playerView.getWidth() * 0.75f, left = playerView.getWidth() * 0.25f;
        // 10 px inside the top and bottom edges, so each drag spans nearly the full height.
        float top = 10, bottom = playerView.getHeight() - 10;
        TextView indicator = harness.view(R.id.indicator_text_view);

        // Three full-height upward drags must saturate volume at 100.
        for (int i = 0; i < 3; i++)
            drag(playerView, right, bottom, right, bottom, right, top, right, top);
        assertEquals("100", indicatorText());
        // Four full-height downward drags must floor it at 0, and the indicator's left drawable
        // becomes the muted icon.
        for (int i = 0; i < 4; i++)
            drag(playerView, right, top, right, top, right, bottom, right, bottom);
        assertEquals("0", indicatorText());
        assertEquals(R.drawable.ic_volume_off_white_24dp, shadowOf(indicator.getCompoundDrawables()[0]).getCreatedFromResId());

        // Brightness is bounded the same way, as a window attribute from 0 to 1.
        for (int i = 0; i < 4; i++)
            drag(playerView, left, top, left, top, left, bottom, left, bottom);
        assertEquals(0f, harness.activity.getWindow().getAttributes().screenBrightness, 0f);
        for (int i = 0; i < 4; i++)
            drag(playerView, left, bottom, left, bottom, left, top, left, top);
        assertEquals(1f, harness.activity.getWindow().getAttributes().screenBrightness, 0f);
    }

    @Test
    public void tapTogglesTheControlsAndTheBarsWhichHideByThemselvesAfterTenSeconds()
    {
        // The tutorial is marked as seen so that it does not show and the auto-hide timer runs
        // from opening.
        harness.tutorialSeen().open();
        View controls = harness.view(R.id.media_controller);
        View decor = harness.activity.getWindow().getDecorView();

        // At 9 s the controls still show, and at 10 s they hide and the full-screen flag is set on
        // the decor view.
        idle(9000);
        assertEquals(View.VISIBLE, controls.getVisibility());
        idle(1000);
        assertEquals(View.INVISIBLE, controls.getVisibility());
        assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);

        // A down and an up at the same point is a tap. 400 ms later the controls show and the
        // full-screen flag is cleared, and a second tap hides them again.
        drag(harness.view(R.id.player_view), 100, 100, 100, 100);
        idle(400);
        assertEquals(View.VISIBLE, controls.getVisibility());
        assertEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);
        drag(harness.view(R.id.player_view), 100, 100, 100, 100);
        idle(400);
        assertEquals(View.INVISIBLE, controls.getVisibility());
    }

    private TapTargetView tutorialView()
    {
        // The tutorial overlay is looked for among the decor view's direct children, giving null
        // when none is attached.
        ViewGroup decor = (ViewGroup) harness.activity.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++)
            if (decor.getChildAt(i) instanceof TapTargetView)
                return (TapTargetView) decor.getChildAt(i);
        return null;
    }

    @Test
    public void firstRunTutorialPointsAtFourButtonsOnceThenStartsTheAutoHide()
    {
        harness.open();
        // The four targets in the order the tutorial walks them. Each step waits 1 s, then is
        // dismissed by tapping the target's centre in window coordinates.
        for (int id : new int[]{R.id.face_button, R.id.popup_button, R.id.lock_button, R.id.cast_button})
        {
            idle(1000);
            TapTargetView tutorial = tutorialView();
            assertNotNull(tutorial);
            View target = harness.view(id);
            int[] at = new int[2];
            target.getLocationInWindow(at);
            drag(tutorial, at[0] + target.getWidth() / 2f, at[1] + target.getHeight() / 2f,
                    at[0] + target.getWidth() / 2f, at[1] + target.getHeight() / 2f);
        }
        // After the last target no overlay remains, and 10 s later the controls have hidden by
        // themselves.
        idle(1000);
        assertNull(tutorialView());
        idle(10000);
        assertEquals(View.INVISIBLE, harness.view(R.id.media_controller).getVisibility());

        // Reopening with the same stored preferences must not show the tutorial again.
        harness.controller.pause().destroy();
        harness.open();
        idle(1000);
        assertNull(tutorialView());
    }

    @Test
    public void bannerShowsWhenAnAdLoadsAndIsHiddenWhenNoneDoes()
    {
        harness.open();
        // With the default fill an ad loads and the banner shows.
        assertEquals(View.VISIBLE, harness.view(R.id.adView).getVisibility());

        harness.controller.pause().destroy();
        // With fill off the banner must be gone, and the finally block turns fill back on so later
        // tests see it restored.
        AdRequest.setFill(false);
        try
        {
            harness.open();
            assertEquals(View.GONE, harness.view(R.id.adView).getVisibility());
        }
        finally
        {
            AdRequest.setFill(true);
        }
    }

    @Test
    public void anInterstitialIsRequestedAgainEachTimeOneCloses()
    {
        harness.open();
        // The interstitial and its listener are private fields, so they are read by reflection.
        h interstitial = ReflectionHelpers.getField(harness.activity, "interstitialAd");
        AdListener first = ReflectionHelpers.getField(interstitial, "adListener");
        // After the callback the field must hold a different listener object, and the same must
        // happen again for that new listener.
        first.c();
        AdListener second = ReflectionHelpers.getField(interstitial, "adListener");
        assertNotSame(first, second);
        second.c();
        assertNotSame(second, ReflectionHelpers.getField(interstitial, "adListener"));
    }

    @Test
    public void withoutStoragePermissionTheScreenAsksForIt()
    {
        // Denies the permission that the harness constructor granted.
        shadowOf(harness.app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        harness.open();
        ShadowActivity.PermissionsRequest request = shadowOf(harness.activity).getLastRequestedPermission();
        // The activity must request exactly the storage permission, with request code 1000.
        assertEquals(1000, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, request.requestedPermissions);
    }

    @Test
    public void leavingPausesAndClosingReleasesThePlayer()
    {
        harness.open();
        // Pausing the activity pauses playback and shows the play icon.
        harness.controller.pause();
        assertFalse(harness.mediaPlayer.isPlaying());
        assertEquals(R.drawable.ic_play_arrow_black_24dp, iconOf(R.id.play_button));

        // Stopping and destroying must release the player, leaving its shadow in the END state.
        harness.controller.stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(harness.mediaPlayer).getState());
    }
}
