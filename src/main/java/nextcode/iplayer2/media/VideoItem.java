/*
 * Holds one MediaStore video row as a value object with its content URI, title, duration and MIME
 * type, set only through fromCursor.
 */
package nextcode.iplayer2.media;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class VideoItem {
    private Uri uri;
    private String title;
    private long duration;
    private String mimeType;

    private VideoItem() {
        // Private default constructor
    }

    /**
     * The cursor must sit on a row that includes the ID, title, duration and MIME type columns.
     * The URI is the external video content URI with the row ID appended, so ID 42 gives that URI
     * ending in /42.
     */
    public static VideoItem fromCursor(Cursor cursor) {
        VideoItem video = new VideoItem();

        long videoId = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media._ID));
        Uri contentUri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoId);
        video.setUri(contentUri);

        String title = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.TITLE));
        video.setTitle(title);

        long duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DURATION));
        video.setDuration(duration);

        String videoMimeType = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.MIME_TYPE));
        video.setMimeType(videoMimeType);

        return video;
    }

    private void setDuration(long duration) {
        this.duration = duration;
    }

    private void setUri(Uri uri) {
        this.uri = uri;
    }

    private void setTitle(String title) {
        this.title = title;
    }

    private void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getMimeType() {
        return mimeType;
    }

    public Uri getUri() {
        return uri;
    }

    public String getTitle() {
        return title;
    }

    public long getDuration() {
        return duration;
    }
}
