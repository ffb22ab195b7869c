package nextcode.iplayer2.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

/**
 * Helper method for handling media. No pun intended.
 */
public class MediaUtils {
    /**
     * Queries the content resolver for the given columns of a content URI.
     */
    private static Cursor query(Context context, Uri contentUri, String[] projection) {
        ContentResolver cr = context.getContentResolver();
        return cr.query(contentUri, projection, null, null, null);
    }

    /**
     * Converts the URI to a local file path
     * @param context Context in which this operation is called
     * @param contentUri URI to be converted
     */
    public static String getFilePath(Context context, Uri contentUri) {
        // Requires an absolute URI. The file scheme is matched case-insensitively and returns the
        // path directly.
        if (contentUri.getScheme().toLowerCase().equals("file")) {
            return contentUri.getPath();
        } else {
            String filePath = null;
            // Other schemes are resolved through the DATA column of the content resolver.
            Cursor cursor = query(context, contentUri,
                    new String[]{MediaStore.MediaColumns.DATA});
            // Stays null when the query returns no cursor or no rows; only the first row is used.
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                filePath = cursor.getString(columnIndex);
            }
            if (cursor != null) cursor.close();
            return filePath;
        }
    }

    /**
     * Gets the mime type from the an extension extracted from an URL
     *
     * @param url The URL to extract the extension
     */
    public static String getMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            // Null for unknown extensions, so this method can return null.
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return type;
    }

    /**
     * Gets the mime type's registered extension
     * @param mimeType The mime type string
     */
    public static String getExtension(String mimeType) {
        // Null if the mime type is not registered.
        return MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
    }
}
