/*
 * Builds the player screen. onCreate creates a VideoPlayer on the PlayerView and wraps it in one
 * VideoControls object. That object then receives every swipe, scroll and tap the view reports,
 * and the controls' visibility drives the system bars. The controls are initialized and given the
 * intent's video only after both listeners are attached; ads load and storage access is requested
 * afterwards. Permission grants, the back key, pause and destroy all reuse the same controls. The
 * back key also ends a running cast through the app-wide Wi-Fi Direct controller.
 */
package nextcode.iplayer2;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.h;

import nextcode.iplayer2.util.AdLoader;
import nextcode.iplayer2.util.PermissionHelper;
import nextcode.iplayer2.video.PlayerView;
import nextcode.iplayer2.video.VideoControls;
import nextcode.iplayer2.video.VideoPlayer;

/**
 * The player screen. Plays the video of an ACTION_VIEW intent or of the app's own extras, and
 * turns the PlayerView's gestures into VideoControls calls.
 */
public class PlayerActivity extends AppCompatActivity
{
    /**
     * Hides the status and navigation bars; the two LAYOUT flags lay the content out as if the
     * bars were already gone, so showing or hiding them does not resize the video.
     */
    private static final int HIDDEN_BARS = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;

    private PlayerView playerView;
    private VideoControls controls;
    private h interstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);

        playerView = (PlayerView) findViewById(R.id.player_view);
        ViewGroup container = (ViewGroup) findViewById(R.id.controls_container);

        VideoPlayer player = VideoPlayer.create(this, playerView);
        controls = new VideoControls(this, player, container);
        // Ties the bars to the controls: they hide with them, and SYSTEM_UI_FLAG_VISIBLE, which is
        // zero, clears every flag to bring them back.
        controls.setControlListener(new VideoControls.ControlsVisibilityListener()
        {
            @Override
            public void onControlsHidden()
            {
                getWindow().getDecorView().setSystemUiVisibility(HIDDEN_BARS);
            }

            @Override
            public void onControlsShown()
            {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            }
        });

        playerView.setPlayerGestureListener(new PlayerView.PlayerGestureListener()
        {
            @Override
            public void onSwipeRight()
            {
                controls.seekForward();
            }

            @Override
            public void onSwipeLeft()
            {
                controls.seekBackward();
            }

            @Override
            public void onScrollUp(float speed, float positionX)
            {
                // Vertical scrolls split the screen: the right half changes volume, the left half
                // brightness, each by the reported speed.
                if (isRightHalf(positionX))
                    controls.increaseVolume(speed);
                else
                    controls.increaseBrightness(speed);
            }

            @Override
            public void onScrollDown(float speed, float positionX)
            {
                if (isRightHalf(positionX))
                    controls.decreaseVolume(speed);
                else
                    controls.decreaseBrightness(speed);
            }

            @Override
            public void onScrollStart(float x, float y)
            {
                // At the start of a scroll, the same half-screen split picks which indicator is
                // restored.
                if (isRightHalf(x))
                    controls.restoreVolumeIndicator();
                else
                    controls.restoreBrightnessIndicator();
            }
        });

        playerView.setPlayerTouchListener(new PlayerView.PlayerTouchListener()
        {
            @Override
            public void onTouchUp(MotionEvent e)
            {
                controls.showIndicatorTemporarily();
            }

            @Override
            public void onSingleTap(MotionEvent e)
            {
                if (controls.isControlsVisible())
                    controls.hideControls();
                else
                    controls.showControls();
            }
        });

        controls.initialize();
        controls.loadVideoFromIntent();

        // The receiving side of a cast only watches: the sender keeps the controls.
        if (getIntent().getBooleanExtra("nextcode.iplayer2.videoIsRemote", false))
            controls.hideControlPanel();

        AdLoader.loadBanner(this, null);
        interstitialAd = new h(this);
        interstitialAd.a(getString(R.string.interstitial_ad_unit_id));
        AdLoader.loadInterstitial(interstitialAd);

        if (!PermissionHelper.hasStoragePermission(this))
            PermissionHelper.requestStoragePermission(this);
    }

    /**
     * Strictly past the middle counts as right: on a 1280-pixel-wide view x = 640 falls in the
     * left (brightness) half and 640.5 in the right.
     */
    private boolean isRightHalf(float x)
    {
        return x > playerView.getWidth() / 2f;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // A cancelled request yields empty arrays; only the first result is checked, and a denial
        // changes nothing.
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)
            return;

        // Code 1001 only restores face detection; code 1000 recreates the activity so onCreate
        // runs again with the grant; other codes are ignored.
        if (requestCode == 1001)
            controls.restoreFaceDetection();
        else if (requestCode == 1000)
            recreate();
    }

    @Override
    public void onBackPressed()
    {
        // A cast session counts as running once the peer's info has arrived; only then is it
        // ended, before the normal back handling.
        if (iPlayer.getInstance().getP2pController().isInfoReceived())
            controls.endCastSession();

        super.onBackPressed();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        controls.restoreState();
    }

    @Override
    protected void onDestroy()
    {
        // The controls are released before the activity's own teardown.
        controls.release();
        super.onDestroy();
    }
}
