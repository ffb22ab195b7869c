/*
 * Extends s, renders into a PlayerView through its SurfaceTexture, and relays state changes to
 * listeners that VideoControls registers. A media source is built only in
 * onSurfaceTextureAvailable, and only if setVideoUri was called first; each build re-arms the
 * source-ready callback, while the first-ready callback fires once per instance. The state
 * callback reacts to the values 2, 3 and 4, and the video-size callback pushes width and height
 * into PlayerView before resetting its zoom.
 */
package nextcode.iplayer2.video;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.view.Surface;
import android.view.TextureView;

import com.google.android.a.d.i;
import com.google.android.a.d_2;
import com.google.android.a.e_2;
import com.google.android.a.f_2;
import com.google.android.a.i.g;
import com.google.android.a.i.h;
import com.google.android.a.j.f;
import com.google.android.a.j.j;
import com.google.android.a.j.l;
import com.google.android.a.n;
import com.google.android.a.r;
import com.google.android.a.s;
import com.google.android.a.t;

public class VideoPlayer extends s implements TextureView.SurfaceTextureListener, f_2.a, s.b
{
    private final f.a dataSourceFactory;
    private final i extractorsFactory;

    private final PlayerView playerView;
    private final Context context;

    private Uri videoUri;
    private Surface surface;

    private FirstReadyListener firstReadyListener;
    private SourceReadyListener sourceReadyListener;
    private PlayingListener playingListener;
    private BufferingListener bufferingListener;
    private EndedListener endedListener;

    /**
     * Never reset, so onFirstReady fires on the first state 3 of this instance and not again, even
     * after a new source.
     */
    private boolean firstReadyFired = false;
    /**
     * Set back to false in onSurfaceTextureAvailable whenever a source is built, so onSourceReady
     * fires on the next state 3 after each rebuild.
     */
    private boolean sourceReadyFired = false;

    /**
     * Private, so construction goes through create; initPlayer hooks this object to the
     * TextureView and passes it to a(...) under both implemented interfaces.
     */
    private VideoPlayer(Context context, PlayerView playerView, r renderers, h trackSelector)
    {
        super(renderers, trackSelector, new com.google.android.a.c_2());

        dataSourceFactory = new l(context, com.google.android.a.k.s.a(context, "iPlayer"));
        extractorsFactory = new com.google.android.a.d.c_2();

        this.playerView = playerView;
        this.context = context;

        initPlayer();
    }

    public static VideoPlayer create(Context context, PlayerView playerView)
    {
        j bandwidthMeter = new j();

        d_2 renderersFactory = new d_2(context);

        com.google.android.a.i.a.a_2 adaptiveFactory = new com.google.android.a.i.a.a_2(bandwidthMeter);
        com.google.android.a.i.c trackSelector = new com.google.android.a.i.c(adaptiveFactory);

        return new VideoPlayer(context, playerView, renderersFactory, trackSelector);
    }

    private void initPlayer()
    {
        playerView.setScaleX(1.00001f);
        playerView.setSurfaceTextureListener(this);

        a((s.b) this);
        a((f_2.a) this);
    }

    @Override
    public void a(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio)
    {
        playerView.setVideoWidth(width);
        playerView.setVideoHeight(height);
        playerView.resetZoom();
    }

    /**
     * Only stores the URI; nothing is prepared until onSurfaceTextureAvailable, so a URI set after
     * the texture exists is not loaded by this class.
     */
    void setVideoUri(Uri videoUri)
    {
        this.videoUri = videoUri;
    }

    @Override
    public void a(e_2 error)
    {
    }

    @Override
    public void a(com.google.android.a.g.i trackGroups, g trackSelections)
    {
    }

    @Override
    public void a(n parameters)
    {
    }

    @Override
    public void a(t timeline, Object manifest)
    {
    }

    void setBufferingListener(BufferingListener bufferingListener)
    {
        this.bufferingListener = bufferingListener;
    }

    void setEndedListener(EndedListener endedListener)
    {
        this.endedListener = endedListener;
    }

    void setPlayingListener(PlayingListener playingListener)
    {
        this.playingListener = playingListener;
    }

    void setSourceReadyListener(SourceReadyListener sourceReadyListener)
    {
        this.sourceReadyListener = sourceReadyListener;
    }

    void setFirstReadyListener(FirstReadyListener firstReadyListener)
    {
        this.firstReadyListener = firstReadyListener;
    }

    @Override
    public void a(boolean isLoading)
    {
    }

    // Playback states: 2 buffering, 3 ready, 4 ended
    @Override
    public void a(boolean playWhenReady, int playbackState)
    {
        if (playbackState == 3)
        {
            // First-ready runs before source-ready; VideoControls registers its source-ready
            // listener inside onFirstReady, so on the very first state 3 that listener is set and
            // then fired in the same call.
            if (!firstReadyFired)
            {
                firstReadyFired = true;

                if (firstReadyListener != null)
                    firstReadyListener.onFirstReady();
            }

            if (!sourceReadyFired)
            {
                sourceReadyFired = true;

                if (sourceReadyListener != null)
                    sourceReadyListener.onSourceReady();
            }
        }

        // Checked on every state change, so onPlaying can repeat while playback continues.
        if (isPlayingNow())
        {
            if (playingListener != null)
                playingListener.onPlaying();
        }

        if (playbackState == 2)
        {
            if (bufferingListener != null)
                bufferingListener.onBufferingStarted();
        }

        // State 3 also ends buffering, so the spinner is hidden whenever ready is reported, even
        // without a preceding 2.
        if (playbackState == 3)
        {
            if (bufferingListener != null)
                bufferingListener.onBufferingEnded();
        }

        if (playbackState == 4)
        {
            if (endedListener != null)
                endedListener.onEnded();
        }
    }

    @Override
    public void g_()
    {
    }

    @Override
    public void h_()
    {
    }

    boolean isPlayingNow()
    {
        // True only when a() returns 3, the value handled as ready above, and b() is true.
        return a() == 3 && b();
    }

    void pausePlayback()
    {
        a_(false);
    }

    void startPlayback()
    {
        // When a() returns 4, the value handled as ended, a(0L) is called before a_(true).
        if (a() == 4)
        {
            a(0L);
        }

        a_(true);
    }

    Context getContext()
    {
        return context;
    }

    Uri getVideoUri()
    {
        return videoUri;
    }

    void resetView()
    {
        playerView.resetZoom();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height)
    {
        // Kept in a field so onSurfaceTextureDestroyed can release it.
        surface = new Surface(surfaceTexture);
        a(surface);

        if (videoUri != null)
        {
            // Re-arming lets VideoControls pass its saved or intent position to player.a once the
            // rebuilt source is ready.
            sourceReadyFired = false;
            a(new com.google.android.a.g.b(videoUri, dataSourceFactory, extractorsFactory, null, null));
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture)
    {
        // Returning true lets the TextureView release the SurfaceTexture itself; the Surface made
        // for it is released here.
        surface.release();
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height)
    {
        // Re-fits only at scale factor 1, so a zoomed view keeps its zoom across size changes.
        if (playerView.getScaleFactor() == 1)
            playerView.resetZoom();
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture)
    {
    }

    interface FirstReadyListener
    {
        void onFirstReady();
    }

    interface SourceReadyListener
    {
        void onSourceReady();
    }

    interface PlayingListener
    {
        void onPlaying();
    }

    interface BufferingListener
    {
        void onBufferingStarted();

        void onBufferingEnded();
    }

    interface EndedListener
    {
        void onEnded();
    }
}
