/*
 * Robolectric tests for child mode. A tap on the player's lock button starts the ChildMode
 * service, which shows a full-screen overlay for the video, its controls, a PIN pad and an
 * end-of-video list of the device's videos. Phone calls pause that overlay and restart it. lock()
 * fills the shared service and overlay fields, and video(), press() and filledDots() read overlay,
 * so each test that uses them calls lock() first. stopChildMode destroys whatever service is still
 * held once the test ends. Call states are driven through callState(), and the device's video
 * table is served by the nested in-memory MediaStoreProvider.
 */
package nextcode.iplayer2;

import static nextcode.iplayer2.PlayerHarness.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import nextcode.iplayer2.features.ChildMode;

@RunWith(RobolectricTestRunner.class)
public class ChildModeTest
{
    /**
     * JUnit creates a new test instance for each test method, so every test gets its own harness.
     */
    private final PlayerHarness harness = new PlayerHarness(60000).tutorialSeen();
    /**
     * Set by lock(). A test that destroys the service itself sets this back to null, so that
     * teardown does not destroy it a second time.
     */
    private ServiceController<ChildMode> service;
    /**
     * Only valid after lock(), which reads the window the service added through the harness.
     */
    private FrameLayout overlay;

    @After
    public void stopChildMode()
    {
        // Null when a test never reached lock(), as in the permission test, or already destroyed
        // the service itself.
        if (service != null)
            service.destroy();
    }

    /** Taps the lock button with both permissions and starts the service as Android would. */
    private Intent lock()
    {
        // Both grants are needed for the tap to start the service. Without them the button asks
        // for permissions instead, as lockButtonAsksForPhoneStateThenForOverlayPermission shows.
        shadowOf(harness.app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ShadowSettings.setCanDrawOverlays(true);
        harness.open();
        idle(2000);
        harness.view(R.id.lock_button).performClick();
        // Robolectric only records the started service, so the test builds ChildMode from that
        // same intent and runs onCreate, then onStartCommand with flags 0 and start id 1.
        Intent start = shadowOf(harness.app).getNextStartedService();
        service = Robolectric.buildService(ChildMode.class, start).create().startCommand(0, 1);
        overlay = harness.overlay();
        // Gives the overlay's VideoView a 60000 length to play against. The shadow does not take
        // it from the file.
        shadowOf((VideoView) overlay.findViewById(R.id.video_view)).setDuration(60000);
        return start;
    }

    private VideoView video()
    {
        return overlay.findViewById(R.id.video_view);
    }

    private void press(String keys)
    {
        // The pad is the indicator's parent. The test below shows its children 1 to 9 read "1" to
        // "9" and child 10 reads "0".
        ViewGroup pad = (ViewGroup) overlay.findViewById(R.id.pin_indicator).getParent();
        // Each character is one tap: '<' taps delete, and any other character taps each button in
        // children 1 to 11 whose label starts with it. For example, "25<" taps 2, taps 5, then
        // deletes.
        for (char key : keys.toCharArray())
        {
            if (key == '<')
                pad.findViewById(R.id.delete_button).performClick();
            else
                for (int i = 1; i <= 11; i++)
                    if (pad.getChildAt(i) instanceof Button && ((Button) pad.getChildAt(i)).getText().charAt(0) == key)
                        pad.getChildAt(i).performClick();
        }
    }

    private int filledDots()
    {
        ViewGroup dots = overlay.findViewById(R.id.pin_indicator);
        int filled = 0;
        // Counts the four dots drawn from circle_fill, which is one dot per digit entered so far.
        for (int i = 0; i < 4; i++)
            if (shadowOf(dots.getChildAt(i).getBackground()).getCreatedFromResId() == R.drawable.circle_fill)
                filled++;
        return filled;
    }

    @Test
    public void lockButtonStartsAFullScreenChildModeThatASecondTapStops()
    {
        Intent start = lock();
        // The start intent carries the harness video's URI and a seek position within 100 of the
        // player's own position.
        assertEquals(PlayerHarness.VIDEO.toString(), start.getStringExtra("nextcode.iplayer2.videoUri"));
        assertEquals(harness.mediaPlayer.getCurrentPosition(), start.getIntExtra("nextcode.iplayer2.videoSeekPosition", -1), 100);
        // The home-category activity start sends the user to the home screen while the overlay
        // plays.
        assertTrue(shadowOf(harness.app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

        WindowManager.LayoutParams params = (WindowManager.LayoutParams) overlay.getLayoutParams();
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, params.width);
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, params.height);
        // Clears both hide flags and reports the change. The overlay sets them again, so the
        // full-screen state is restored whenever the system UI comes back.
        int hidden = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        assertEquals(hidden, overlay.getSystemUiVisibility() & hidden);
        overlay.setSystemUiVisibility(0);
        overlay.dispatchSystemUiVisibilityChanged(0);
        assertEquals(hidden, overlay.getSystemUiVisibility() & hidden);
        assertTrue(video().getKeepScreenOn());
        assertTrue(video().isPlaying());
        assertEquals(View.VISIBLE, overlay.findViewById(R.id.child_mode_controls).getVisibility());

        // A second tap on the player's lock button makes the service stop itself.
        harness.view(R.id.lock_button).performClick();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void lockButtonAsksForPhoneStateThenForOverlayPermission()
    {
        // Phone state is checked first: with both permissions missing, the tap only requests
        // permission with code 1002.
        shadowOf(harness.app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        ShadowSettings.setCanDrawOverlays(false);
        harness.open();
        harness.view(R.id.lock_button).performClick();
        assertEquals(1002, shadowOf(harness.activity).getLastRequestedPermission().requestCode);

        // Once phone state is granted, the missing overlay permission opens the system overlay
        // screen. No service starts in either step.
        shadowOf(harness.app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        harness.view(R.id.lock_button).performClick();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(harness.app).getNextStartedActivity().getAction());
        assertNull(shadowOf(harness.app).getNextStartedService());
    }

    @Test
    public void rotationButtonLocksTheCurrentOrientationAndUnlocksIt()
    {
        lock();
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) overlay.getLayoutParams();
        // The first tap pins the orientation the screen has now, portrait under the default
        // config. The second tap hands it back to the full sensor.
        overlay.findViewById(R.id.rotation_button).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, params.screenOrientation);
        overlay.findViewById(R.id.rotation_button).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR, params.screenOrientation);
    }

    @Test
    public void unlockWithoutPinReturnsToThePlayerAtThePosition()
    {
        lock();
        // Without a PIN, unlock starts PlayerActivity at the overlay's own position, 7000 here,
        // and the service stops itself.
        video().seekTo(7000);
        overlay.findViewById(R.id.unlock_button).performClick();
        Intent player = shadowOf(harness.app).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(7000, player.getIntExtra("nextcode.iplayer2.videoSeekPosition", -1));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void pinPadChecksFourDigitsAgainstTheStoredPin()
    {
        // PIN use is turned on and "2580" is stored before lock(), so both are in place when
        // unlock is tapped.
        PreferenceManager.getDefaultSharedPreferences(harness.app).edit()
                .putBoolean(harness.app.getString(R.string.key_child_mode_enable_pin), true)
                .putString(harness.app.getString(R.string.key_child_mode_set_pin), "2580").commit();
        lock();
        // With a PIN set, unlock shows the pad and pauses the video instead of leaving.
        overlay.findViewById(R.id.unlock_button).performClick();
        assertFalse(video().isPlaying());
        ViewGroup pad = (ViewGroup) overlay.findViewById(R.id.pin_indicator).getParent();
        for (int i = 1; i <= 9; i++)
            assertEquals(String.valueOf(i), ((Button) pad.getChildAt(i)).getText().toString());
        assertEquals("0", ((Button) pad.getChildAt(10)).getText().toString());

        // Trace: "25<" leaves "2", one dot. "123" makes "2123", four digits that do not match, so
        // the pad clears to zero dots and the service keeps running.
        press("25<");
        assertEquals(1, filledDots());
        press("123");
        assertEquals(0, filledDots());
        assertFalse(shadowOf(service.get()).isStoppedBySelf());

        // A tap on the overlay itself removes the pad and resumes playback.
        overlay.performClick();
        assertTrue(video().isPlaying());
        assertEquals(-1, overlay.indexOfChild(pad));

        overlay.findViewById(R.id.unlock_button).performClick();
        // The correct four digits return to PlayerActivity and stop the service.
        press("2580");
        assertEquals(PlayerActivity.class.getName(), shadowOf(harness.app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void atTheEndTheDeviceVideosShowNewestFirstAndAPickPlaysIt()
    {
        // Registers the test provider under the MediaStore authority, so the service's video query
        // reads this table.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        // The older row has only a MIME type and date_added 100. The newer row has title "Park",
        // duration 41000 and date_added 200.
        ContentValues older = new ContentValues(), newer = new ContentValues();
        older.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        newer.put(MediaStore.Video.Media.TITLE, "Park");
        newer.put(MediaStore.Video.Media.DURATION, 41000);
        older.put(MediaStore.Video.Media.DATE_ADDED, 100);
        newer.put(MediaStore.Video.Media.MIME_TYPE, "video/webm");
        newer.put(MediaStore.Video.Media.DATE_ADDED, 200);
        harness.app.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, older);
        Uri newest = harness.app.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, newer);
        lock();
        // Measures and lays out at 640x480 so that the RecyclerView creates child views to inspect
        // and click.
        overlay.measure(View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
        overlay.layout(0, 0, 640, 480);

        // Calls the completion listener directly, as the VideoView would at the end of the video.
        shadowOf(video()).getOnCompletionListener().onCompletion(null);
        idle(1000);
        RecyclerView list = overlay.findViewById(R.id.video_list);
        assertEquals(View.VISIBLE, overlay.findViewById(R.id.replay_button).getVisibility());
        assertEquals(View.VISIBLE, list.getVisibility());
        // Both rows are listed, and the newer one comes first. Its text is the title, a newline,
        // then 41000 ms shown as 00:41.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Park\n00:41", ((TextView) list.getChildAt(0)).getText().toString());

        // One tap hides the list. After a second tap, the overlay is laid out again so that child
        // 0 exists to click.
        overlay.performClick();
        idle(1000);
        assertEquals(View.INVISIBLE, list.getVisibility());
        overlay.performClick();
        idle(1000);
        overlay.layout(0, 0, 640, 480);
        list.getChildAt(0).performClick();
        // Picking a row plays that row's content URI and hides the replay button.
        assertEquals(newest.toString(), shadowOf(video()).getVideoURIString());
        assertTrue(video().isPlaying());
        assertEquals(View.INVISIBLE, overlay.findViewById(R.id.replay_button).getVisibility());

        shadowOf(video()).getOnCompletionListener().onCompletion(null);
        // After another end, replay starts playback again.
        overlay.findViewById(R.id.replay_button).performClick();
        assertTrue(video().isPlaying());
    }

    @Test
    public void aRingingCallPausesChildModeAndItsEndRestartsIt()
    {
        lock();
        video().seekTo(9000);
        // A ringing call pauses the overlay's video.
        callState(TelephonyManager.CALL_STATE_RINGING);
        assertFalse(video().isPlaying());

        // When the call ends, a new ChildMode start is requested with the same video and the 9000
        // position saved at the call.
        callState(TelephonyManager.CALL_STATE_IDLE);
        Intent restart = shadowOf(harness.app).getNextStartedService();
        assertEquals(ChildMode.class.getName(), restart.getComponent().getClassName());
        assertEquals(PlayerHarness.VIDEO.toString(), restart.getStringExtra("nextcode.iplayer2.videoUri"));
        assertEquals(9000, restart.getIntExtra("nextcode.iplayer2.videoSeekPosition", -1));

        // Counts the windows before the restart intent reaches the running service. The count must
        // not change, so no second overlay is added.
        ShadowWindowManagerImpl windows = Shadow.extract(harness.app.getSystemService(Context.WINDOW_SERVICE));
        int withOneOverlay = windows.getViews().size();
        service.withIntent(restart).startCommand(0, 2);
        assertEquals(withOneOverlay, windows.getViews().size());
        // Ringing, then off-hook, then idle yields exactly one restart intent. The second poll is
        // null.
        callState(TelephonyManager.CALL_STATE_RINGING);
        callState(TelephonyManager.CALL_STATE_OFFHOOK);
        callState(TelephonyManager.CALL_STATE_IDLE);
        assertNotNull(shadowOf(harness.app).getNextStartedService());
        assertNull(shadowOf(harness.app).getNextStartedService());
        // After unlock and destroy, the harness finds no overlay, so destroying the service
        // removes its window.
        harness.overlay().findViewById(R.id.unlock_button).performClick();
        service.destroy();
        service = null;
        assertNull(harness.overlay());
    }

    /** The phone's call state changes, and the system broadcasts it. */
    private void callState(int state)
    {
        // The shadow only stores the state, so the test also sends the phone-state broadcast that
        // the system would send. idle(10) then lets the receiver run.
        shadowOf((TelephonyManager) harness.app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state);
        harness.app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        idle(10);
    }

    /** The host's MediaStore video table. */
    public static class MediaStoreProvider extends ContentProvider
    {
        /**
         * An in-memory database made by SQLiteDatabase.create(null), which lasts as long as this
         * provider instance.
         */
        private SQLiteDatabase db;

        @Override
        public boolean onCreate()
        {
            db = SQLiteDatabase.create(null);
            // The columns the test rows fill. The list reads title and duration, and the test's
            // ordering relies on date_added.
            db.execSQL("CREATE TABLE video (_id INTEGER PRIMARY KEY, _data TEXT, title TEXT, duration INTEGER, mime_type TEXT, date_added INTEGER)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder)
        {
            // The URI is ignored, and sortOrder is passed to SQLite unchanged, so the caller's
            // requested order comes from the query.
            return db.query("video", projection, selection, args, null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values)
        {
            // Appends the new row id to the URI. SQLiteDatabase.insert returns -1 on failure,
            // which would give a URI ending in -1.
            return ContentUris.withAppendedId(uri, db.insert("video", null, values));
        }

        @Override
        public String getType(Uri uri)
        {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args)
        {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args)
        {
            return 0;
        }
    }
}
