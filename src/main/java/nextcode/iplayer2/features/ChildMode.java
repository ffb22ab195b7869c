/*
 * Runs a locked full-screen playback window on top of the overlay service, with the system bars
 * kept hidden. Leaving it takes the unlock button, followed by a four-digit PIN when the
 * preferences enable one. setupControls sizes the window and wires the unlock and rotation
 * buttons. setupContent runs after the window is added and builds the optional horizontal video
 * list, the replay button, the end-of-video handling and the PIN pad. Taps on the content close
 * the PIN pad if it is open, and otherwise show or hide the video list.
 */
package nextcode.iplayer2.features;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Build;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import nextcode.iplayer2.R;
import nextcode.iplayer2.adapter.VideoAdapter;
import nextcode.iplayer2.media.VideoItem;
import nextcode.iplayer2.util.AppPreferences;
import nextcode.iplayer2.video.VideoLoader;

public class ChildMode extends OverlayVideoService {
    /**
     * True while the window follows the sensor; toggleRotationLock flips it and pins the current
     * orientation when it turns false.
     */
    private boolean autoRotate = true;
    private boolean pinVisible = false;
    private ImageButton replayButton;
    private RecyclerView videoList;
    private AppPreferences pinManager;
    private ViewGroup pinLayout;
    private ViewGroup pinIndicator;
    /**
     * Digits typed so far; pinCount mirrors its length and is also the index of the next indicator
     * dot to fill, so the two are always changed together.
     */
    private StringBuilder enteredPin;
    private int pinCount = 0;

    private void fillDot(int i) {
        pinIndicator.getChildAt(i).setBackgroundResource(R.drawable.circle_fill);
    }

    /**
     * Either locks to whichever of landscape or portrait the device shows now, or returns to full
     * sensor rotation, and swaps the icon to match. params is the service's shared layout object
     * edited in place, so the change reaches the window only through updateOverlayLayout.
     */
    private void toggleRotationLock(ImageButton button, WindowManager.LayoutParams params) {
        if (autoRotate) {
            button.setImageResource(R.drawable.ic_screen_lock_rotation_black_24dp);

            boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
            params.screenOrientation = isLandscape ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

            autoRotate = false;
        } else {
            button.setImageResource(R.drawable.ic_screen_rotation_black_24dp);
            params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR;

            autoRotate = true;
        }

        updateOverlayLayout();
    }

    private void clearDot(int i) {
        pinIndicator.getChildAt(i).setBackgroundResource(R.drawable.circle_outline);
    }

    private boolean isVideoListVisible() {
        // False when the list was never looked up, which happens when the slider preference was
        // off during setupContent.
        return videoList != null && videoList.getVisibility() == View.VISIBLE;
    }

    private void showVideoList() {
        // Both show and hide do nothing when the slider is off, since videoList is only set up
        // when the preference is on.
        if (pinManager.isSliderEnabled()) {
            // The list is made visible as the fade-in begins so the rising alpha can be seen,
            // while hideVideoList waits for the fade-out to end before hiding it.
            videoList.animate().alpha(1.0f).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    videoList.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    private void hideVideoList() {
        if (pinManager.isSliderEnabled()) {
            videoList.animate().alpha(0.0f).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    videoList.setVisibility(View.INVISIBLE);
                }
            });
        }
    }

    private void toggleVideoList() {
        if (isVideoListVisible()) {
            hideVideoList();
        } else {
            showVideoList();
        }
    }

    private void setupPinPad() {
        // Inflated against the overlay for its layout parameters but not attached; showPinPad adds
        // it and hidePinPad removes it.
        pinLayout = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.pin_layout, getOverlay(), false);
        pinIndicator = (ViewGroup) pinLayout.findViewById(R.id.pin_indicator);

        enteredPin = new StringBuilder();

        // Only children 1 to 11 are scanned and non-button children use up no digit, so for
        // example the tenth button found gets 0 because btnNum has stopped at 10.
        for (int idx = 1, btnNum = 1; idx <= 11; idx++) {
            if (pinLayout.getChildAt(idx) instanceof Button) {
                final Button button = (Button) pinLayout.getChildAt(idx);
                // Digits 1 to 9, then 0 for every remaining button.
                int digit = btnNum < 10 ? btnNum++ : 0;
                button.setText(String.valueOf(digit));
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The dot for this position fills before the digit is counted. On the
                        // fourth digit the entry is compared with the stored PIN: a match unlocks
                        // and stops the service, and a mismatch clears all four dots for a new
                        // try.
                        fillDot(pinCount);
                        enteredPin.append(button.getText());
                        pinCount++;

                        if (enteredPin.length() == 4) {
                            if (enteredPin.toString().equals(pinManager.getChildModePin())) {
                                unlockAndStop();
                            } else {
                                resetPin();
                            }
                        }
                    }
                });
            }
        }

        pinLayout.findViewById(R.id.delete_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (enteredPin.length() > 0) {
                    // Predecrement moves pinCount back to the last typed digit, so that digit and
                    // its dot are removed together; an empty entry is left alone.
                    enteredPin.deleteCharAt(--pinCount);
                    clearDot(pinCount);
                }
            }
        });
    }

    private void resetPin() {
        // Empties the entry and clears all four dots, so the pad starts fresh whether it is
        // retried or reopened.
        enteredPin.delete(0, enteredPin.length());
        pinCount = 0;

        for (int i = 0; i < 4; i++) {
            clearDot(i);
        }
    }

    private void showPinPad() {
        // Pausing and hiding the list while the pad is up keeps the video still behind it;
        // hidePinPad resumes playback and also discards any partial entry.
        pinVisible = true;
        replayButton.setVisibility(View.INVISIBLE);
        getOverlay().addView(pinLayout);
        pause();
        hideVideoList();
    }

    private void hidePinPad() {
        pinVisible = false;
        getOverlay().removeView(pinLayout);
        play();
        resetPin();
    }

    private void unlockAndStop() {
        // The player starts before stopSelf, while this service still holds the video URI and
        // position that returnToPlayer sends.
        returnToPlayer();
        stopSelf();
    }

    @Override
    public void setupContent(final FrameLayout container) {
        final int visibilityFlags;
        // Only KitKat and later get the immersive sticky flag; older versions use the same hiding
        // flags without it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            visibilityFlags = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        } else {
            visibilityFlags = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }

        // Read before the list setup below, and later used by the tap handlers and the unlock
        // button.
        pinManager = new AppPreferences(this);

        if (pinManager.isSliderEnabled()) {
            videoList = (RecyclerView) container.findViewById(R.id.video_list);
            videoList.setHasFixedSize(true);

            LinearLayoutManager horizontalLayout = new LinearLayoutManager(this);
            horizontalLayout.setOrientation(LinearLayoutManager.HORIZONTAL);

            videoList.setLayoutManager(horizontalLayout);

            VideoAdapter videoAdapter = new VideoAdapter(new VideoAdapter.OnVideoClickListener() {
                @Override
                public void onVideoSelected(VideoItem selectedVideo) {
                    // Swapping the source through the controller also records the new URI and
                    // type, so a later return to the player opens the chosen video.
                    replayButton.setVisibility(View.INVISIBLE);
                    getController().loadVideo(selectedVideo.getUri(), selectedVideo.getMimeType());
                    play();
                    hideVideoList();
                }
            }, true);

            videoList.setAdapter(videoAdapter);

            // Fills the adapter with the videos found on the device.
            VideoLoader.create(this).loadVideos().forEachVideo(videoAdapter);
        }

        container.setSystemUiVisibility(visibilityFlags);
        container.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // Detect when system ui became visible.
                if ((visibilityFlags & visibility) != visibilityFlags) {
                    // If any of the hiding flags were dropped, for example when the bars are
                    // swiped in, all of them are applied again so the window stays full screen.
                    container.setSystemUiVisibility(visibilityFlags);
                }
            }
        });

        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While the PIN pad is open, a tap on the content closes it and resumes playback
                // instead of toggling the list.
                if (pinVisible) {
                    hidePinPad();
                } else {
                    toggleVideoList();
                }
            }
        });

        replayButton = (ImageButton) container.findViewById(R.id.replay_button);
        replayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Replay hides itself, restarts playback and hides the list that completion
                // showed.
                replayButton.setVisibility(View.INVISIBLE);
                play();
                hideVideoList();
            }
        });

        getVideoView().setKeepScreenOn(true);
        getVideoView().setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // At the end of a video the replay button appears, the background dims through
                // pause, and the list opens so another video can be picked.
                replayButton.setVisibility(View.VISIBLE);
                pause();
                showVideoList();
            }
        });

        // Built last, once getOverlay() is set and the replay button it hides has been found.
        setupPinPad();
    }

    @Override
    public void setupControls(final FrameLayout overlay, final WindowManager.LayoutParams params) {
        // Set size to full screen and screen orientation to auto.
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        // Assignment replaces the service's default flags instead of adding to them.
        params.flags = WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR;

        FrameLayout buttonContainer = (FrameLayout) overlay.findViewById(R.id.child_mode_controls);

        ImageButton unlockButton = (ImageButton) buttonContainer.findViewById(R.id.unlock_button);
        unlockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a PIN on, the button opens or closes the pad; with it off, it leaves child
                // mode at once.
                if (pinManager.isPinEnabled()) {
                    if (pinVisible) {
                        hidePinPad();
                    } else {
                        showPinPad();
                    }
                } else {
                    unlockAndStop();
                }
            }
        });

        final ImageButton rotationButton = (ImageButton) buttonContainer.findViewById(R.id.rotation_button);
        rotationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleRotationLock(rotationButton, params);
            }
        });

        buttonContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // super.onCreate() must come first because it creates the controller this call uses.
        getController().setChildModeEnabled(true);
    }
}
