/*
 * Drives the on-screen controls of a VideoPlayer and the features behind them: overlay and child
 * modes, Wi-Fi Direct casting, pause and resume on face loss and return, and gesture-driven
 * volume, brightness and seeking shown in a fading indicator. After construction,
 * loadVideoFromIntent hands the URI to the player and initialize applies saved settings. Button
 * and player callbacks are wired only when the player first reports ready. A Handler runs the
 * delayed hiding of the controls and fading of the indicator, and a Timer refreshes the seek bar
 * each second. savedPosition, volume and brightness carry state between pauses, gestures and
 * source reloads.
 */
package nextcode.iplayer2.video;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatSeekBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import nextcode.iplayer2.PlayerActivity;
import nextcode.iplayer2.R;
import nextcode.iplayer2.adapter.DeviceAdapter;
import nextcode.iplayer2.features.ChildMode;
import nextcode.iplayer2.features.FloatingMode;
import nextcode.iplayer2.features.OverlayVideoService;
import nextcode.iplayer2.features.facedetect.CameraFaceDetector;
import nextcode.iplayer2.iPlayer;
import nextcode.iplayer2.p2p.TransferInfo;
import nextcode.iplayer2.p2p.WifiDirectController;
import nextcode.iplayer2.util.AppLinks;
import nextcode.iplayer2.util.AppPreferences;
import nextcode.iplayer2.util.DownloadHelper;
import nextcode.iplayer2.util.IntentBuilder;
import nextcode.iplayer2.util.MediaUtils;
import nextcode.iplayer2.util.NotificationBuilder;
import nextcode.iplayer2.util.PermissionHelper;
import nextcode.iplayer2.util.TutorialHelper;

public class VideoControls
{
    /**
     * Shared by showCastNotification and the disconnect handler, which cancels by this id; posting
     * again with the same id replaces the ongoing notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 301;
    /**
     * Period in milliseconds of the Timer in setupPlayerCallbacks; the bar itself holds player
     * values divided by 1000.
     */
    private static final long SEEKBAR_UPDATE_INTERVAL = 1000;

    /**
     * Bar units added or removed by seekForward and seekBackward; seekBarListener multiplies by
     * 1000, so one step changes the value passed to player.a by 5000.
     */
    private static final int SEEK_STEP = 5;
    /**
     * Top of the 0 to 100 scale kept in volume and brightness; dividing by it gives the 0 to 1
     * fraction handed to player.a and to the window's screenBrightness, e.g. 55 becomes 0.55.
     */
    private static final int MAX_VALUE = 100;

    /**
     * Fades by alpha instead of visibility, so the indicator keeps its layout and showIndicator
     * only has to set alpha back to 1.
     */
    private final Runnable hideIndicatorTask = new Runnable()
    {
        @Override
        public void run()
        {
            indicatorView.setAlpha(0f);
        }
    };

    private final SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener()
    {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
            // The Timer's setProgress calls arrive with fromUser false, so only drags and the
            // direct calls from seekForward and seekBackward reach player.a; multiplying by 1000
            // undoes the division used to fill the bar, e.g. progress 47 passes 47000.
            if (fromUser)
            {
                player.a(progress * 1000);
            }

            // Runs for timer updates too, which keeps the elapsed label moving during normal
            // playback.
            elapsedTextView.setText(formatElapsed());
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar)
        {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar)
        {
        }
    };

    private final Runnable hideControlsTask = new Runnable()
    {
        @Override
        public void run()
        {
            hideControls();
        }
    };

    private VideoPlayer player;
    private ControlsVisibilityListener controlListener;
    /**
     * Starts true because the inflated layout is visible; hideControls and showControls keep it in
     * step with the views for isControlsVisible.
     */
    private boolean controlsVisible = true;
    /**
     * volume and brightness live on the 0 to MAX_VALUE scale; initialize seeds them from the
     * player and window, increase methods cap them at MAX_VALUE and decrease methods floor them at
     * 0.
     */
    private float volume = 0;
    private float brightness = 0;
    /**
     * Written by pauseVideo and read by the source-ready listener, which passes it back to
     * player.a when a rebuilt source becomes ready and the intent has no seek extra.
     */
    private long savedPosition;

    private DownloadHelper downloader;
    private AppPreferences deviceSettings;
    /**
     * Taken from iPlayer.getInstance() rather than built here, so isInfoReceived and isSender come
     * from that shared controller and setupButtons and initialize can react to a session that
     * already exists.
     */
    private WifiDirectController castManager;
    private CameraFaceDetector faceDetector;
    /**
     * Created when a device is picked in showCastDialog and dismissed by the info listener once
     * transfer info arrives; cancelling it calls cancelConnect.
     */
    private ProgressDialog castProgressDialog;
    /**
     * Null until setupPlayerCallbacks runs on the first ready state, which is why release checks
     * it.
     */
    private Timer progressTimer;
    /**
     * Created on the constructing thread, so both delayed tasks run on that thread's Looper.
     */
    private Handler handler;
    private FirebaseAnalytics analytics;

    // UI
    private View controlsView;
    private ImageButton faceButton, popupButton, playButton, lockButton;
    private ImageButton castButton, aspectRatioButton, downloadButton;
    private TextView elapsedTextView, durationTextView;
    private FrameLayout indicatorView;
    private TextView indicatorTextView;
    private ProgressBar bufferingProgressBar;
    private AppCompatSeekBar seekBar;

    // Video info
    private Uri videoUri;
    private String mimeType;

    // Owner
    private Activity activity;

    public VideoControls(Activity activity, VideoPlayer player, ViewGroup container)
    {
        // With attachToRoot true, inflate returns the container itself, so the lookups below
        // search the whole container.
        View view = LayoutInflater.from(container.getContext()).inflate(R.layout.media_controller, container, true);

        controlsView = view.findViewById(R.id.media_controller);

        faceButton = (ImageButton) view.findViewById(R.id.face_button);
        popupButton = (ImageButton) view.findViewById(R.id.popup_button);
        playButton = (ImageButton) view.findViewById(R.id.play_button);
        lockButton = (ImageButton) view.findViewById(R.id.lock_button);
        castButton = (ImageButton) view.findViewById(R.id.cast_button);
        aspectRatioButton = (ImageButton) view.findViewById(R.id.aspect_ratio_button);
        downloadButton = (ImageButton) view.findViewById(R.id.download_button);

        elapsedTextView = (TextView) view.findViewById(R.id.elapsed_text_view);
        durationTextView = (TextView) view.findViewById(R.id.duration_text_view);

        indicatorView = (FrameLayout) view.findViewById(R.id.indicator_view);
        indicatorTextView = (TextView) view.findViewById(R.id.indicator_text_view);

        bufferingProgressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        seekBar = (AppCompatSeekBar) view.findViewById(R.id.seek_bar);

        castManager = iPlayer.getInstance().getP2pController();
        faceDetector = new CameraFaceDetector(activity);
        handler = new Handler();
        deviceSettings = new AppPreferences(activity);
        downloader = new DownloadHelper(activity);

        this.activity = activity;

        // No player callbacks are wired here; that waits for initialize and the player's first
        // ready state.
        this.player = player;

        analytics = FirebaseAnalytics.getInstance(activity);
    }

    /**
     * Without overlay permission this only opens the settings screen; with it, a null
     * OverlayVideoService controller starts the FloatingMode service at the resume position and
     * sends the user home, while a non-null controller is stopped.
     */
    private void togglePopupMode()
    {
        if (canDrawOverlays())
        {
            if (OverlayVideoService.getController() == null)
            {
                Intent intent = IntentBuilder.create(player.getContext())
                        .withTarget(FloatingMode.class)
                        .withUri(player.getVideoUri())
                        .withSeekPosition(getResumePosition())
                        .build();

                player.getContext().startService(intent);

                IntentBuilder.create(player.getContext()).goHome();
            }
            else
            {
                OverlayVideoService.getController().stopService();
            }
        }
        else
        {
            requestOverlayPermission();
        }
    }

    /**
     * Same toggle as togglePopupMode with ChildMode as target, gated first on phone-state
     * permission; when that or overlay permission is missing, only the request is made and the
     * button must be pressed again.
     */
    private void toggleChildMode()
    {
        if (PermissionHelper.hasPhoneStatePermission(activity))
        {
            if (canDrawOverlays())
            {
                if (OverlayVideoService.getController() == null)
                {
                    Intent intent = IntentBuilder.create(player.getContext())
                            .withTarget(ChildMode.class)
                            .withUri(player.getVideoUri())
                            .withSeekPosition(getResumePosition())
                            .build();

                    player.getContext().startService(intent);

                    IntentBuilder.create(player.getContext()).goHome();
                }
                else
                {
                    OverlayVideoService.getController().stopService();
                }
            }
            else
            {
                requestOverlayPermission();
            }
        }
        else
        {
            PermissionHelper.requestPhoneStatePermission(activity);
        }
    }

    /**
     * Pauses playback, lists Wi-Fi Direct peers in a dialog and starts discovery; picking a peer
     * makes this side the sender, starts the file server and connects, and the info listener later
     * marks the cast button active and posts the ongoing notification.
     */
    private void showCastDialog()
    {
        View dialogView = View.inflate(activity, R.layout.device_list_layout, null);

        final android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(activity)
                .setView(dialogView)
                .create();

        RecyclerView deviceList = (RecyclerView) dialogView.findViewById(R.id.recycler_view);
        deviceList.setHasFixedSize(true);
        deviceList.setLayoutManager(new LinearLayoutManager(activity));

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                // Picking a device dismisses the dialog first, so playback resumes through this
                // listener while the connection is still being made; closing the dialog without a
                // pick resumes it too.
                playVideo();
            }
        });

        final DeviceAdapter adapter = new DeviceAdapter(new DeviceAdapter.OnDeviceClickListener()
        {
            @Override
            public void onDeviceSelected(final WifiP2pDevice device)
            {
                dialog.dismiss();

                castManager.setSender(true);
                castManager.startFileServer();
                castManager.connect(device);

                // Indeterminate and cancelable; the cancel listener aborts the pending connection,
                // and the info listener dismisses the dialog on success.
                castProgressDialog = ProgressDialog.show(activity, "", String.format(activity.getString(R.string.connecting_to), device.deviceName), true, true, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        castManager.cancelConnect();
                    }
                });
            }
        });

        deviceList.setAdapter(adapter);
        dialog.show();

        pauseVideo();

        castManager.setMedia(videoUri, mimeType);
        castManager.setPeerListener(new WifiDirectController.PeerListener()
        {
            @Override
            public void onPeersAvailable(WifiP2pDeviceList list)
            {
                adapter.setDevices(list);
            }
        });

        castManager.setInfoListener(new WifiDirectController.InfoListener()
        {
            @Override
            public void onInfoReceived(final TransferInfo info)
            {
                // The view changes are posted through runOnUiThread because they touch the
                // progress dialog, cast button and notification from a listener callback.
                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        castProgressDialog.dismiss();

                        castButton.setBackgroundResource(R.drawable.button_on_background);
                        castButton.setColorFilter(Color.WHITE);

                        showCastNotification(activity.getString(R.string.streaming_to) + info.getDeviceName());
                    }
                });
            }
        });

        // Discovery starts last, after setMedia and both listeners are in place, so peers and
        // transfer info found right away reach the adapter and the UI.
        castManager.startDiscovery();
    }

    /**
     * Only sends the disconnect; the button reset, notification cancel and toasts happen in the
     * disconnect listener set in setupPlayerCallbacks.
     */
    private void stopCasting()
    {
        castManager.sendDisconnect();
    }

    /**
     * Captures player.f() into savedPosition after pausing; the source-ready listener passes it
     * back to player.a when the intent carries no seek extra.
     */
    private void pauseVideo()
    {
        player.pausePlayback();
        savedPosition = player.f();

        playButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);
    }

    /**
     * Shows the pause icon at once; the playing listener also sets it when the player reports
     * playing.
     */
    private void playVideo()
    {
        player.startPlayback();

        playButton.setImageResource(R.drawable.ic_pause_black_24dp);
    }

    /**
     * Writes the current player.h() value and window brightness into deviceSettings, which
     * initialize reads back on the next start.
     */
    private void restoreSettings()
    {
        deviceSettings.setPlayerVolume(player.h());
        deviceSettings.setScreenBrightness(getScreenBrightness());
    }

    /**
     * Removing before posting keeps only the latest fade pending, so repeated gestures keep the
     * indicator visible until one second after the last call.
     */
    private void scheduleIndicatorHide()
    {
        handler.removeCallbacks(hideIndicatorTask);
        handler.postDelayed(hideIndicatorTask, 1000);
    }

    /**
     * Only one download runs at a time: while downloader reports one in progress this just shows a
     * toast. Otherwise the file is named device-timestamp.extension from the current transfer
     * info, with the timestamp as yyyyMMdd-hhmmss, where hh is the 12-hour clock.
     */
    private void downloadVideo()
    {
        if (downloader.isDownloading())
        {
            Toast.makeText(activity, R.string.download_progress, Toast.LENGTH_LONG).show();
        }
        else
        {
            String deviceName = WifiDirectController.getCurrentInfo().getDeviceName();
            String timestamp = DateFormat.format("yyyyMMdd-hhmmss", new Date()).toString();
            String extension = MediaUtils.getExtension(WifiDirectController.getCurrentInfo().getMimeType());
            String filename = String.format("%s-%s.%s", deviceName, timestamp, extension);

            downloader.download(WifiDirectController.getCurrentInfo().getUri(), filename);

            downloader.setListener(new DownloadHelper.DownloadListener()
            {
                @Override
                public void onDownloadComplete()
                {
                    Toast.makeText(activity, R.string.download_completed, Toast.LENGTH_LONG).show();
                }
            });

            Toast.makeText(activity, R.string.download_started, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Each call posts another copy without removing earlier ones; cancelControlsHide removes every
     * pending copy at once.
     */
    private void scheduleControlsHide()
    {
        // Hide controls after 10 seconds
        handler.postDelayed(hideControlsTask, 10000);
    }

    private void cancelControlsHide()
    {
        handler.removeCallbacks(hideControlsTask);
    }

    /**
     * The icon sits left of the text as a compound drawable; alpha 1 undoes hideIndicatorTask, and
     * the fade is scheduled separately through showIndicatorTemporarily.
     */
    private void showIndicator(Drawable drawable, String text)
    {
        indicatorTextView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        indicatorTextView.setText(text);
        indicatorView.setAlpha(1f);
    }

    private void showCastNotification(String text)
    {
        // Tapping the notification reopens PlayerActivity with this URI, MIME type and player.f()
        // passed to withSeekPosition.
        Intent returnIntent = IntentBuilder.create(activity)
                .withTarget(PlayerActivity.class)
                .withUri(videoUri)
                .withMimeType(mimeType)
                .withSeekPosition((int) player.f())
                .build();

        NotificationBuilder.create(activity)
                .setId(NOTIFICATION_ID)
                .setTitleRes(R.string.app_name)
                .setLargeIcon(R.drawable.cast_notification_icon)
                .setSmallIcon(R.drawable.ic_play_arrow_white_24dp)
                .setContentText(text)
                .setOngoing(true)
                .setIntent(returnIntent)
                .show();
    }

    private void showSeekIndicator(boolean rewind)
    {
        Drawable drawable = ContextCompat.getDrawable(activity,
                rewind ? R.drawable.ic_fast_rewind_white_24dp : R.drawable.ic_fast_forward_white_24dp);

        // Both directions show the same five_sec label, matching SEEK_STEP.
        String text = activity.getString(R.string.five_sec);

        showIndicator(drawable, text);
    }

    private void setScreenBrightness(float screenBrightness)
    {
        // Changes only this window's brightness, not the system setting; setAttributes is needed
        // for the change to take effect. Callers pass a 0 to 1 fraction.
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();

        params.screenBrightness = screenBrightness;
        activity.getWindow().setAttributes(params);
    }

    private void showBrightnessIndicator(float newVal)
    {
        Drawable drawable = ContextCompat.getDrawable(activity, R.drawable.ic_brightness_medium_white_24dp);
        // With MAX_VALUE at 100 the text is the value's integer part, e.g. 55.7 shows as 55.
        String text = String.valueOf((int) (newVal * 100 / MAX_VALUE));

        showIndicator(drawable, text);
    }

    private void showVolumeIndicator(float newVol)
    {
        // Truncation means any value below 1, e.g. 0.6, scales to 0 and picks the muted icon.
        int scale = (int) (newVol * 100 / MAX_VALUE);

        Drawable drawable = ContextCompat.getDrawable(activity,
                scale == 0 ? R.drawable.ic_volume_off_white_24dp : R.drawable.ic_volume_up_white_24dp);

        String text = String.valueOf(scale);

        showIndicator(drawable, text);
    }

    private String formatElapsed()
    {
        // DateUtils.formatElapsedTime takes seconds, so player.f() is divided by 1000 first; 65000
        // shows as 01:05.
        return DateUtils.formatElapsedTime(player.f() / 1000);
    }

    private String formatDuration()
    {
        // Same conversion for player.e(), shown in the duration label.
        return DateUtils.formatElapsedTime(player.e() / 1000);
    }

    private int getResumePosition()
    {
        // Hands 0 to withSeekPosition when isAtEnd holds; otherwise player.f() cast to int.
        return isAtEnd() ? 0 : (int) player.f();
    }

    private boolean isAtEnd()
    {
        // Allows a gap of 1, e.g. player.e() at 60000 and player.f() at 59999 counts as the end.
        return player.f() >= player.e() - 1;
    }

    private boolean canDrawOverlays()
    {
        // Overlay permission is granted at install below Android M, and Settings.canDrawOverlays
        // exists only from M, so the short-circuit keeps older devices from calling it.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(activity);
    }

    private float getScreenBrightness()
    {
        // The attribute is negative (-1) while the window follows the system brightness; Math.abs
        // turns that into 1, so initialize then starts brightness at 100.
        return Math.abs(activity.getWindow().getAttributes().screenBrightness);
    }

    // Setup UI listeners
    private void setupButtons()
    {
        // Devices without a front camera lose the face button entirely; with one, a click toggles
        // detection and logs an analytics event only when enabling.
        if (faceDetector.hasFrontCamera())
        {
            faceButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (faceDetector.isDetecting())
                    {
                        disableFaceDetection();
                    }
                    else
                    {
                        enableFaceDetection();
                        analytics.logEvent("event_face_detection", null);
                    }
                }
            });
        }
        else
        {
            faceButton.setVisibility(View.GONE);
        }

        popupButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                togglePopupMode();
                analytics.logEvent("event_popup_mode", null);
            }
        });

        playButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (player.isPlayingNow())
                {
                    pauseVideo();
                }
                else
                {
                    playVideo();
                }
            }
        });

        lockButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                toggleChildMode();
                analytics.logEvent("event_child_mode", null);
            }
        });

        castButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Casting needs Wi-Fi on; when it is off only an explanatory dialog shows. With
                // info already received the click ends the session, so the same button starts and
                // stops casting.
                if (castManager.isWifiEnabled())
                {
                    if (castManager.isInfoReceived())
                    {
                        stopCasting();
                    }
                    else
                    {
                        showCastDialog();
                        analytics.logEvent("event_cast", null);
                    }
                }
                else
                {
                    new android.support.v7.app.AlertDialog.Builder(activity).setTitle(R.string.unable_to_cast).setMessage(R.string.wifi_error_msg).setPositiveButton(R.string.okay, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    }).show();
                }
            }
        });

        // A cast session already reported by the shared controller shows the active look as soon
        // as the buttons are wired.
        if (castManager.isInfoReceived())
        {
            castButton.setBackgroundResource(R.drawable.button_on_background);
            castButton.setColorFilter(Color.WHITE);
        }

        aspectRatioButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                player.resetView();
            }
        });

        // Shown only on the receiving side, when this side is not the sender and the current
        // transfer info allows downloading; otherwise the button keeps its layout visibility.
        if (castManager.isInfoReceived() && !castManager.isSender() && WifiDirectController.getCurrentInfo().isDownloadable())
        {
            downloadButton.setVisibility(View.VISIBLE);
            downloadButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    downloadVideo();
                }
            });
        }
    }

    private void setupPlayerCallbacks()
    {
        // The cast applies before the division, so the max is the int value of player.e() divided
        // by 1000, the same unit the timer uses for progress.
        seekBar.setMax((int) player.e() / 1000);

        progressTimer = new Timer();
        // Starts at once and repeats every second on the Timer's own thread.
        progressTimer.scheduleAtFixedRate(new TimerTask()
        {
            @Override
            public void run()
            {
                // Catching keeps the Timer alive, since an exception escaping run would end the
                // Timer's thread and stop later updates.
                try
                {
                    seekBar.setProgress((int) player.f() / 1000);
                    // Secondary progress shows player.g() in the same divided-by-1000 units.
                    seekBar.setSecondaryProgress((int) player.g() / 1000);
                }
                catch (IllegalStateException ex)
                {
                    ex.printStackTrace();
                }
            }
        }, 0, SEEKBAR_UPDATE_INTERVAL);

        seekBar.setOnSeekBarChangeListener(seekBarListener);

        elapsedTextView.setText(formatElapsed());
        durationTextView.setText(formatDuration());

        // Called from VideoPlayer's state callback whenever isPlayingNow holds, so the icon also
        // follows playback not started through playVideo.
        player.setPlayingListener(new VideoPlayer.PlayingListener()
        {
            @Override
            public void onPlaying()
            {
                playButton.setImageResource(R.drawable.ic_pause_black_24dp);
            }
        });

        player.setSourceReadyListener(new VideoPlayer.SourceReadyListener()
        {
            @Override
            public void onSourceReady()
            {
                // The intent extra wins over savedPosition the first time. VideoPlayer clears its
                // one-shot flag whenever the surface is recreated, so the extra is removed once
                // used and a later source resumes from savedPosition.
                if (activity.getIntent().hasExtra("nextcode.iplayer2.videoSeekPosition"))
                {
                    int position = activity.getIntent().getIntExtra("nextcode.iplayer2.videoSeekPosition", 0);
                    activity.getIntent().removeExtra("nextcode.iplayer2.videoSeekPosition");
                    player.a(position);
                }
                else
                {
                    // savedPosition is 0 until pauseVideo has run.
                    player.a(savedPosition);
                }
            }
        });

        // The spinner appears on state 2 and is hidden on state 3, and also by the ended listener.
        player.setBufferingListener(new VideoPlayer.BufferingListener()
        {
            @Override
            public void onBufferingStarted()
            {
                bufferingProgressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onBufferingEnded()
            {
                bufferingProgressBar.setVisibility(View.INVISIBLE);
            }
        });

        player.setEndedListener(new VideoPlayer.EndedListener()
        {
            @Override
            public void onEnded()
            {
                playButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);
                bufferingProgressBar.setVisibility(View.INVISIBLE);
            }
        });

        // Face loss pauses and face return plays, and both update the play button icon through
        // pauseVideo and playVideo.
        faceDetector.setListener(new CameraFaceDetector.FaceStateListener()
        {
            @Override
            public void onFaceLost()
            {
                pauseVideo();
            }

            @Override
            public void onFaceFound()
            {
                playVideo();
            }
        });

        // Runs on both ends of a session: the sender stays in the player and resets the cast
        // button, while the receiver leaves through onBackPressed and cancels any running
        // download. The notification is cancelled and discovery stopped in both cases.
        castManager.setDisconnectListener(new WifiDirectController.DisconnectListener()
        {
            @Override
            public void onDisconnect()
            {
                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        NotificationBuilder.create(activity).cancel(NOTIFICATION_ID);

                        if (castManager.isSender())
                        {
                            castButton.setBackgroundResource(R.drawable.button_off_background);
                            castButton.setColorFilter(Color.BLACK);

                            Toast.makeText(activity, R.string.client_disconnected, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            activity.onBackPressed();

                            Toast.makeText(activity, R.string.host_disconnected, Toast.LENGTH_LONG).show();

                            if (downloader.isDownloading())
                                downloader.cancel();
                        }

                        castManager.stopDiscovery();
                    }
                });
            }
        });
    }

    /**
     * Reached only when canDrawOverlays is false, which implies Android M or later, matching the
     * annotation; nothing here waits for the result, so the user presses the button again
     * afterwards.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void requestOverlayPermission()
    {
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, AppLinks.packageUri);
        activity.startActivity(intent);
    }

    private void enableFaceDetection()
    {
        // Without camera permission this only requests it and leaves the button off;
        // restoreFaceDetection calls this again, which starts detection once permission exists.
        if (PermissionHelper.hasCameraPermission(activity))
        {
            faceButton.setBackgroundResource(R.drawable.button_on_background);
            faceButton.setColorFilter(Color.WHITE);

            faceDetector.startDetection();
        }
        else
        {
            PermissionHelper.requestCameraPermission(activity);
        }
    }

    private void disableFaceDetection()
    {
        // Resets the button look regardless of the detector's state before stopping detection.
        faceButton.setBackgroundResource(R.drawable.button_off_background);
        faceButton.setColorFilter(Color.BLACK);

        faceDetector.stopDetection();
    }

    public void increaseVolume(float amount)
    {
        // Adds a tenth of amount and caps at MAX_VALUE, e.g. volume 50 and amount 80 give 58, so
        // player.a receives 0.58.
        float newVolume = volume + amount / 10;
        newVolume = Math.min(newVolume, MAX_VALUE);

        player.a(newVolume / MAX_VALUE);
        volume = newVolume;

        showVolumeIndicator(volume);
    }

    public void setControlListener(ControlsVisibilityListener controlListener)
    {
        this.controlListener = controlListener;
    }

    public boolean isControlsVisible()
    {
        return controlsVisible;
    }

    public void initialize()
    {
        // Load saved device settings
        setScreenBrightness(deviceSettings.getScreenBrightness());
        player.a(deviceSettings.getPlayerVolume());

        brightness = getScreenBrightness() * MAX_VALUE;
        volume = player.h() * MAX_VALUE;

        // VideoPlayer fires this once per instance, so buttons and callbacks are wired exactly
        // once, on the first ready state.
        player.setFirstReadyListener(new VideoPlayer.FirstReadyListener()
        {
            @Override
            public void onFirstReady()
            {
                setupButtons();
                setupPlayerCallbacks();
            }
        });

        // The tutorial is skipped during a cast session; otherwise the auto-hide waits until the
        // tutorial finishes.
        if (!castManager.isInfoReceived())
        {
            TutorialHelper.create(activity)
                    .setListener(new TutorialHelper.TutorialListener()
                    {
                        @Override
                        public void onTutorialFinished()
                        {
                            scheduleControlsHide();
                        }
                    })
                    .show();
        }
        else
        {
            scheduleControlsHide();
        }
    }

    public void decreaseVolume(float amount)
    {
        // amount is added, so a negative amount lowers the value; the result is floored at 0, e.g.
        // volume 50 and amount -80 give 42.
        float newVolume = volume + amount / 10;
        newVolume = Math.max(newVolume, 0);

        player.a(newVolume / MAX_VALUE);
        volume = newVolume;

        showVolumeIndicator(volume);
    }

    public void seekForward()
    {
        // Goes through seekBarListener with fromUser true rather than setting the bar, so player.a
        // gets the new value and the elapsed label updates; the bar catches up on the next timer
        // tick. From progress 42 this passes 47000.
        int progress = seekBar.getProgress() + SEEK_STEP;
        seekBarListener.onProgressChanged(seekBar, progress, true);

        showSeekIndicator(false);
    }

    public void increaseBrightness(float amount)
    {
        // Same scheme as increaseVolume applied to the window, e.g. brightness 40 and amount 150
        // give 55 and a screenBrightness of 0.55.
        float newBrightness = brightness + amount / 10;
        newBrightness = Math.min(newBrightness, MAX_VALUE);

        setScreenBrightness(newBrightness / MAX_VALUE);
        brightness = newBrightness;

        showBrightnessIndicator(brightness);
    }

    public void seekBackward()
    {
        // Same path as seekForward with SEEK_STEP subtracted; from progress 42 this passes 37000.
        int progress = seekBar.getProgress() - SEEK_STEP;
        seekBarListener.onProgressChanged(seekBar, progress, true);

        showSeekIndicator(true);
    }

    public void decreaseBrightness(float amount)
    {
        // Floors at 0 like decreaseVolume; a negative amount lowers the value.
        float newBrightness = brightness + amount / 10;
        newBrightness = Math.max(newBrightness, 0);

        setScreenBrightness(newBrightness / MAX_VALUE);
        brightness = newBrightness;

        showBrightnessIndicator(brightness);
    }

    public void hideControls()
    {
        controlsView.setVisibility(View.INVISIBLE);
        playButton.setVisibility(View.INVISIBLE);

        controlsVisible = false;

        if (controlListener != null)
            controlListener.onControlsHidden();

        // Runs last so any hide still pending, including extra posts from repeated showControls,
        // is dropped.
        cancelControlsHide();
    }

    public void showControls()
    {
        controlsView.setVisibility(View.VISIBLE);
        playButton.setVisibility(View.VISIBLE);

        controlsVisible = true;

        if (controlListener != null)
            controlListener.onControlsShown();

        // Each show restarts the auto-hide by posting another delayed hide.
        scheduleControlsHide();
    }

    public void hideControlPanel()
    {
        // Removes the control_panel child with GONE, outside the visibility pair that hideControls
        // and showControls manage.
        controlsView.findViewById(R.id.control_panel).setVisibility(View.GONE);
    }

    public void loadVideoFromIntent()
    {
        // A string extra takes precedence over the intent's data URI, and an explicit MIME type
        // over one derived from the URI string.
        Intent intent = activity.getIntent();

        if (intent.hasExtra("nextcode.iplayer2.videoUri"))
        {
            String videoToPlay = intent.getStringExtra("nextcode.iplayer2.videoUri");
            videoUri = Uri.parse(videoToPlay);
        }
        else
        {
            videoUri = intent.getData();
        }

        if (intent.hasExtra("nextcode.iplayer2.videoMimeType"))
            mimeType = intent.getStringExtra("nextcode.iplayer2.videoMimeType");
        else
            mimeType = MediaUtils.getMimeType(videoUri.toString());

        // The URI must reach the player before its TextureView surface becomes available, because
        // VideoPlayer builds a source only in onSurfaceTextureAvailable.
        player.setVideoUri(videoUri);
        playVideo();
    }

    public void restoreState()
    {
        // Pausing first stores savedPosition and saving settings keeps volume and brightness for
        // the next initialize; during a cast session the notification is reposted with
        // streaming_to or playing_from by this side's role.
        pauseVideo();
        restoreSettings();
        disableFaceDetection();
        faceDetector.release();

        if (castManager.isInfoReceived())
        {
            int resId = castManager.isSender() ? R.string.streaming_to : R.string.playing_from;

            showCastNotification(activity.getString(resId) + WifiDirectController.getCurrentInfo().getDeviceName());
        }
    }

    public void release()
    {
        player.c();
        player.d();

        // progressTimer stays null if the player never became ready; cancel stops future ticks and
        // purge clears cancelled tasks from its queue.
        if (progressTimer != null)
        {
            progressTimer.cancel();
            progressTimer.purge();
        }

        faceDetector.release();
    }

    public void restoreFaceDetection()
    {
        enableFaceDetection();
    }

    public void restoreVolumeIndicator()
    {
        // Shows the stored scale again without changing it; showIndicatorTemporarily then fades
        // it.
        showVolumeIndicator(volume);
    }

    public void restoreBrightnessIndicator()
    {
        showBrightnessIndicator(brightness);
    }

    public void showIndicatorTemporarily()
    {
        // Only schedules the one-second fade; the indicator must already be shown by a gesture or
        // restore method.
        scheduleIndicatorHide();
    }

    public void endCastSession()
    {
        // Same as the cast button's stop path; cleanup comes from the disconnect listener.
        stopCasting();
    }

    /**
     * Notified on every hideControls and showControls call, including those from the delayed hide
     * task.
     */
    public interface ControlsVisibilityListener
    {
        void onControlsHidden();

        void onControlsShown();
    }
}
