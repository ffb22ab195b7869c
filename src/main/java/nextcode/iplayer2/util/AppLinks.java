package nextcode.iplayer2.util;

import android.net.Uri;

/**
 * Utility class for keeping all of the app's urls nice and tidy.
 */
public class AppLinks {
    /**
     * A package: URI, used as data for this app's details screen in settings.
     */
    public final static Uri packageUri = Uri.parse("package:nextcode.iplayer2");
}
