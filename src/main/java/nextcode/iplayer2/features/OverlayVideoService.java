/*
 * Plays one video in a window added directly through the window manager, and leaves the window's
 * controls and content to a subclass. Each start command replaces any current window, then loads
 * the video named in the intent extras at the given seek position and starts it. setupControls
 * runs before the window is added so its layout settings take effect, and setupContent runs
 * afterwards. All moves and resizes go through one shared layout object. A static controller,
 * created in onCreate and cleared in onDestroy, exposes the current video and basic playback to
 * callers outside the service.
 */
package nextcode.iplayer2.features;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.IBinder;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.VideoView;

import nextcode.iplayer2.PlayerActivity;
import nextcode.iplayer2.R;
import nextcode.iplayer2.util.IntentBuilder;

public abstract class OverlayVideoService extends Service {
    /**
     * Starts wrap-sized and opaque; subclasses edit it in setupControls, and moveOverlay,
     * resizeOverlay and updateOverlayLayout push its current values to the window.
     */
    private final WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
            PixelFormat.OPAQUE);

    /**
     * Static, so it can be reached without binding; it is null before onCreate and after
     * onDestroy.
     */
    private static PlaybackController controller;
    private WindowManager windowManager;
    private FrameLayout overlay;
    private VideoView videoView;
    private Uri videoUri;
    private String mimeType;
    /**
     * Whether the background has been faded to the paused look.
     */
    private boolean paused = false;

    OverlayVideoService() {

    }

    public static PlaybackController getController() {
        return controller;
    }

    private boolean isAtEnd() {
        // Counts anything within 1 ms of the duration as finished, so for example 9999 of 10000 ms
        // is at the end and getResumePosition then hands the player 0 rather than the end.
        return videoView.getCurrentPosition() >= videoView.getDuration() - 1;
    }

    private int getResumePosition() {
        return isAtEnd() ? 0 : videoView.getCurrentPosition();
    }

    void moveOverlay(int x, int y) {
        layoutParams.x = x;
        layoutParams.y = y;
        windowManager.updateViewLayout(overlay, layoutParams);
    }

    protected abstract void setupContent(FrameLayout container);

    protected abstract void setupControls(FrameLayout overlay, WindowManager.LayoutParams params);

    VideoView getVideoView() {
        return videoView;
    }

    void resizeOverlay(int width, int height) {
        layoutParams.width = width;
        layoutParams.height = height;
        windowManager.updateViewLayout(overlay, layoutParams);
    }

    FrameLayout getOverlay() {
        return overlay;
    }

    Point getDisplaySize() {
        Display display = windowManager.getDefaultDisplay();

        Point size = new Point();
        display.getSize(size);

        return size;
    }

    void play() {
        if (paused) {
            // The 60 ms fade runs only when the paused state changes, so repeated play or pause
            // calls do not replay it; the view's background must be a TransitionDrawable.
            TransitionDrawable background = (TransitionDrawable) videoView.getBackground();
            background.reverseTransition(60);
            paused = false;
        }

        videoView.start();
    }

    void pause() {
        if (!paused) {
            TransitionDrawable background = (TransitionDrawable) videoView.getBackground();
            background.startTransition(60);
            paused = true;
        }

        videoView.pause();
    }

    void returnToPlayer() {
        Intent playerIntent = IntentBuilder.create(this).withTarget(PlayerActivity.class).withUri(videoUri).withMimeType(mimeType).withSeekPosition(getResumePosition()).build();
        // A service has no activity task of its own, so the new-task flag is needed to start the
        // player from here.
        playerIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(playerIntent);
    }

    void updateOverlayLayout() {
        windowManager.updateViewLayout(overlay, layoutParams);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // No binding is offered; the service is only started.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        controller = new PlaybackController();
    }

    @Override
    public void onDestroy() {
        // The window exists only after a start command, so a destroy without one skips the
        // removal.
        if (overlay != null) {
            windowManager.removeView(overlay);
        }

        controller = null;

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        // A start command while a window shows replaces that window, and the new view starts
        // undimmed.
        if (overlay != null) {
            windowManager.removeView(overlay);
        }
        // Cleared here because the new view's background starts undimmed.
        paused = false;

        overlay = (FrameLayout) View.inflate(this, R.layout.video_layout, null);

        videoView = (VideoView) overlay.findViewById(R.id.video_view);

        // The intent must carry the URI extra; START_NOT_STICKY keeps the system from restarting
        // the service later with a null intent.
        videoUri = Uri.parse(intent.getStringExtra("nextcode.iplayer2.videoUri"));
        mimeType = intent.getStringExtra("nextcode.iplayer2.videoMimeType");

        videoView.setVideoURI(videoUri);
        videoView.seekTo(intent.getIntExtra("nextcode.iplayer2.videoSeekPosition", 0));
        videoView.start();

        setupControls(overlay, layoutParams);
        windowManager.addView(overlay, layoutParams);

        setupContent(overlay);

        return START_NOT_STICKY;
    }

    public class PlaybackController {
        private boolean childModeEnabled;

        public Uri getVideoUri() {
            return videoUri;
        }

        void loadVideo(Uri uri, String mimeType) {
            // The stored URI and type change along with the view, so a later returnToPlayer hands
            // over the new video; the caller starts playback.
            videoView.setVideoURI(uri);
            OverlayVideoService.this.mimeType = mimeType;
            videoUri = uri;
        }

        void setChildModeEnabled(boolean enabled) {
            childModeEnabled = enabled;
        }

        public int getPosition() {
            return videoView.getCurrentPosition();
        }

        public boolean isPlaying() {
            return videoView.isPlaying();
        }

        public boolean isChildModeEnabled() {
            return childModeEnabled;
        }

        public void stopService() {
            stopSelf();
        }

        public void pause() {
            OverlayVideoService.this.pause();
        }
    }
}
