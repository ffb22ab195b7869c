// Stand-in for ExoPlayer r2.5 (not served in this API), named as the app calls it.
package com.google.android.a;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.Surface;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for SimpleExoPlayer: plays the prepared source through android.media.MediaPlayer and
 * reports its states to the listeners: 1 idle, 2 buffering, 3 ready, 4 ended.
 */
public class s
{
    private final Context context;
    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private final List<f_2.a> eventListeners = new CopyOnWriteArrayList<>();
    private final List<b> videoListeners = new CopyOnWriteArrayList<>();
    private int state = 1;
    private boolean playWhenReady;
    private boolean prepared;
    private int bufferedPercent;
    private int seekingTo = -1;
    private float volume = 1f;

    /**
     * The track selector and load control are ignored here, unlike SimpleExoPlayer, which selects
     * tracks and buffers through them; MediaPlayer does both itself.
     */
    public s(r renderersFactory, com.google.android.a.i.h trackSelector, c_2 loadControl)
    {
        context = renderersFactory.a();
        mediaPlayer.setOnPreparedListener(mp -> {
            prepared = true;
            if (playWhenReady)
                mp.start();
            setState(3);
        });
        mediaPlayer.setOnCompletionListener(mp -> setState(4));
        mediaPlayer.setOnSeekCompleteListener(mp -> seekingTo = -1);
        mediaPlayer.setOnBufferingUpdateListener((mp, percent) -> bufferedPercent = percent);
        // Rotation is always reported as 0 and the pixel ratio as 1, unlike SimpleExoPlayer, which
        // passes the values from the video format.
        mediaPlayer.setOnVideoSizeChangedListener((mp, width, height) -> {
            for (b listener : videoListeners)
                listener.a(width, height, 0, 1f);
        });
        mediaPlayer.setOnInfoListener((mp, what, extra) -> {
            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START)
                setState(2);
            else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END)
                setState(3);
            else if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START)
                for (b listener : videoListeners)
                    listener.g_();
            return true;
        });
        mediaPlayer.setOnErrorListener((mp, what, extra) -> {
            prepared = false;
            for (f_2.a listener : eventListeners)
                listener.a(new e_2(what, extra));
            setState(1);
            return true;
        });
    }

    private void setState(int newState)
    {
        state = newState;
        for (f_2.a listener : eventListeners)
            listener.a(playWhenReady, state);
    }

    public void a(b listener)
    {
        videoListeners.add(listener);
    }

    public void a(f_2.a listener)
    {
        eventListeners.add(listener);
    }

    public void a(Surface surface)
    {
        mediaPlayer.setSurface(surface);
    }

    /** Prepares the source; the ready state follows once MediaPlayer has prepared it. */
    public void a(com.google.android.a.g.b source)
    {
        prepared = false;
        bufferedPercent = 0;
        seekingTo = -1;
        mediaPlayer.reset();
        try
        {
            mediaPlayer.setDataSource(context, source.uri);
            mediaPlayer.setVolume(volume, volume);
            mediaPlayer.prepareAsync();
            setState(2);
        }
        catch (Exception e)
        {
            for (f_2.a listener : eventListeners)
                listener.a(new e_2(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0));
            setState(1);
        }
    }

    public int a()
    {
        return state;
    }

    public boolean b()
    {
        return playWhenReady;
    }

    public void a_(boolean playWhenReady)
    {
        if (prepared && state != 4)
        {
            if (playWhenReady && !mediaPlayer.isPlaying())
                mediaPlayer.start();
            else if (!playWhenReady && mediaPlayer.isPlaying())
                mediaPlayer.pause();
        }
        if (this.playWhenReady != playWhenReady)
        {
            this.playWhenReady = playWhenReady;
            setState(state);
        }
    }

    /** Seeks to a position in milliseconds; seeking an ended video makes it ready again. */
    public void a(long positionMs)
    {
        if (prepared)
        {
            seekingTo = (int) Math.max(0, Math.min(positionMs, e()));
            mediaPlayer.seekTo(seekingTo);
            if (state == 4)
            {
                if (playWhenReady)
                    mediaPlayer.start();
                setState(3);
            }
        }
    }

    public void a(float volume)
    {
        this.volume = volume;
        mediaPlayer.setVolume(volume, volume);
    }

    public float h()
    {
        return volume;
    }

    /** Duration in milliseconds, 0 until prepared. */
    public long e()
    {
        return prepared ? mediaPlayer.getDuration() : 0;
    }

    /** Position in milliseconds; while a seek runs, its target, as ExoPlayer reports it. */
    public long f()
    {
        if (seekingTo >= 0)
            return seekingTo;
        return prepared ? mediaPlayer.getCurrentPosition() : 0;
    }

    /** Buffered position in milliseconds. */
    public long g()
    {
        // Estimated from MediaPlayer's buffered percentage rather than a real buffer: 40 percent
        // of a 60000 ms video gives 24000 ms, and never less than the current position.
        return Math.max(f(), bufferedPercent * e() / 100);
    }

    public void c()
    {
        if (prepared)
            mediaPlayer.stop();
        prepared = false;
        setState(1);
    }

    public void d()
    {
        eventListeners.clear();
        videoListeners.clear();
        mediaPlayer.release();
    }

    /** Stand-in for SimpleExoPlayer.VideoListener. */
    public interface b
    {
        void a(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);

        void g_();
    }
}
