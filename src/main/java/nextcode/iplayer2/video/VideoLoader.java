/*
 * Reads the device's video list from MediaStore, newest first, and hands each row to a
 * VideoAdapter as a VideoItem. loadVideos must run before forEachVideo; loadInBackground runs the
 * query on the calling thread, so loadVideos blocks until the rows are fetched.
 */
package nextcode.iplayer2.video;

import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;
import android.provider.MediaStore;

import nextcode.iplayer2.adapter.VideoAdapter;
import nextcode.iplayer2.media.VideoItem;

public class VideoLoader
{
    private final CursorLoader cursorLoader;
    private Cursor cursor;

    private VideoLoader(Context context)
    {
        cursorLoader = new CursorLoader(context);
    }

    public static VideoLoader create(Context context)
    {
        return new VideoLoader(context);
    }

    public VideoLoader loadVideos()
    {
        cursorLoader.setUri(MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        // DATA holds each video's file path; DATE_ADDED also drives the descending sort below.
        cursorLoader.setProjection(new String[]{
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.TITLE,
                MediaStore.Video.Media.DURATION,
                MediaStore.Video.Media.MIME_TYPE,
                MediaStore.Video.Media.DATE_ADDED
        });
        cursorLoader.setSortOrder(MediaStore.Video.Media.DATE_ADDED + " DESC");

        cursor = cursorLoader.loadInBackground();

        return this;
    }

    public void forEachVideo(VideoAdapter adapter)
    {
        // A null cursor adds nothing; the cursor is closed after the loop, so each loadVideos
        // result can be walked only once.
        if (cursor != null)
        {
            while (cursor.moveToNext())
            {
                VideoItem video = VideoItem.fromCursor(cursor);
                adapter.addVideo(video);
            }

            cursor.close();
        }
    }
}
