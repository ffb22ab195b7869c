/*
 * Shows the video in a small window over other apps. Dragging the window moves it, and the resize
 * button scales it while keeping the video's aspect ratio within minimum and screen-size limits. A
 * confirmed single tap toggles play and pause, a double tap reopens the full player, and the close
 * button stops the service. A gesture detector and a manual drag tracker both see every touch on
 * the window, so taps and drags work together.
 */
package nextcode.iplayer2.features;

import android.graphics.Point;
import android.media.MediaPlayer;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import nextcode.iplayer2.R;

public class FloatingMode extends OverlayVideoService {
    private GestureDetector gestureDetector;
    /**
     * Width over height of the video, measured on the first resize touch and then kept for the
     * life of the service; 0 means not yet measured.
     */
    private float aspectRatio;

    /**
     * The longer side must be at least 160 and the shorter at least 120 pixels, each no larger
     * than the screen; for example 200 by 100 counts as landscape but fails because 100 is below
     * 120.
     */
    private boolean isWithinBounds(int width, int height) {
        boolean isInBounds;

        // Check if width is higher than height (landscape) or height is higher than width (portrait).
        boolean isLandscape = width > height;

        Point screenSize = getDisplaySize();
        int screenWidth = screenSize.x;
        int screenHeight = screenSize.y;

        if (isLandscape) {
            isInBounds = width >= 160 && width <= screenWidth && height >= 120 && height <= screenHeight;
        } else {
            isInBounds = width >= 120 && width <= screenWidth && height >= 160 && height <= screenHeight;
        }

        return isInBounds;
    }

    private void togglePlayback() {
        if (getController().isPlaying()) {
            pause();
        } else {
            play();
        }
    }

    @Override
    public void setupContent(final FrameLayout container) {
        getVideoView().setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Completion pauses through the service so the background takes on the dimmed
                // paused look.
                pause();
            }
        });
    }

    @Override
    public void setupControls(final FrameLayout overlay, final WindowManager.LayoutParams params) {
        gestureDetector = new GestureDetector(this, new GestureListener());

        overlay.setOnTouchListener(new View.OnTouchListener() {
            private int x, y;
            private float touchedX, touchedY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Every event reaches the detector first, so taps are still recognised while this
                // listener tracks drags.
                gestureDetector.onTouchEvent(event);

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Remember initial view position and touch coordinates.
                        x = params.x;
                        y = params.y;
                        touchedX = event.getRawX();
                        touchedY = event.getRawY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Set window position from initial position and touch difference.
                        int newX = x + (int) (event.getRawX() - touchedX);
                        int newY = y + (int) (event.getRawY() - touchedY);
                        // For example, with the window at x 100 and a finger that went down at raw
                        // x 500 and moved to 530, the window moves to x 130.
                        moveOverlay(newX, newY);
                        break;
                }

                // Returning true claims the touch so the following move events keep arriving here.
                return true;
            }
        });

        FrameLayout buttonContainer = (FrameLayout) overlay.findViewById(R.id.floating_mode_controls);
        ImageButton closeButton = (ImageButton) buttonContainer.findViewById(R.id.close_button);
        ImageButton resizeButton = (ImageButton) buttonContainer.findViewById(R.id.resize_button);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopSelf();
            }
        });

        resizeButton.setOnTouchListener(new View.OnTouchListener() {
            private boolean wasLandscape;
            private int videoWidth, videoHeight;
            private float startRawX, startRawY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Get video width and height
                        videoWidth = getVideoView().getMeasuredWidth();
                        videoHeight = getVideoView().getMeasuredHeight();

                        // Ratio and orientation come from the first measurement only, so later
                        // drags keep them even though resized windows measure to truncated integer
                        // sizes.
                        if (aspectRatio == 0f) {
                            aspectRatio = (float)videoWidth / (float)videoHeight;
                            wasLandscape = videoWidth > videoHeight;
                        }

                        startRawX = event.getRawX();
                        startRawY = event.getRawY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float newWidth = videoWidth + (event.getRawX() - startRawX);
                        float newHeight = videoHeight + (event.getRawY() - startRawY);

                        // Dragging past the opposite edge gives a negative size that abs turns
                        // back to positive; for example height 180 dragged up by 200 gives 20.
                        newWidth = Math.abs(newWidth);
                        newHeight = Math.abs(newHeight);

                        int w, h;

                        // Landscape video follows the vertical drag and portrait the horizontal
                        // one, with the other side taken from the ratio: 320 by 180 (ratio about
                        // 1.78) dragged down 90 gives height 270 and width 480.
                        if (wasLandscape) {
                            w = (int) (aspectRatio * newHeight);
                            h = (int) newHeight;
                        } else {
                            w = (int) newWidth;
                            h = (int) (newWidth / aspectRatio);
                        }

                        // Sizes outside the limits are dropped, so the window simply stops
                        // changing at a limit.
                        if (isWithinBounds(w, h)) {
                            resizeOverlay(w, h);
                        }

                        break;
                }

                return true;
            }
        });

        buttonContainer.setVisibility(View.VISIBLE);
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Fires only once the detector has ruled out a double tap.
            FloatingMode.this.togglePlayback();
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // As child mode's unlock: the player opens first, since it takes the video and
            // position from this service.
            returnToPlayer();
            stopSelf();
            return true;
        }
    }
}
