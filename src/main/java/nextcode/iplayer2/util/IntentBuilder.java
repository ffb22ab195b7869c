package nextcode.iplayer2.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import nextcode.iplayer2.R;

/**
 * Builder class for creating intents that can start a service
 */
public class IntentBuilder {
    private final Context context;
    /**
     * Created by withTarget, so withTarget must be called before any other with- method.
     */
    private Intent intent;


    private IntentBuilder(Context context) {
        this.context = context;
    }

    public static IntentBuilder create(Context context) {
        return new IntentBuilder(context);
    }

    /**
     * Gets the built intent.
     */
    public Intent build() {
        // Null if withTarget was never called.
        return intent;
    }

    /**
     * Adds the current seek position to the intent.
     *
     * @param position The seek position
     */
    public IntentBuilder withSeekPosition(int position) {
        intent.putExtra("nextcode.iplayer2.videoSeekPosition", position);
        return this;
    }

    /**
     * Adds the URI of media to be played by player.
     *
     * @param uri The media uri
     */
    public IntentBuilder withUri(Uri uri) {
        // Stored as a string; uri must not be null.
        this.intent.putExtra("nextcode.iplayer2.videoUri", uri.toString());
        return this;
    }

    /**
     * Adds the target class for this intent. This is the
     * class that the intent will start.
     */
    public IntentBuilder withTarget(Class<?> target) {
        // Replaces any intent built so far, dropping extras added before this call.
        this.intent = new Intent(context, target);
        return this;
    }

    /**
     * Adds a mime type to the intent. This can then be sent to
     * the media player that should handle the media.
     *
     * @param mimeType A mime type
     */
    public IntentBuilder withMimeType(String mimeType) {
        this.intent.putExtra("nextcode.iplayer2.videoMimeType", mimeType);
        return this;
    }

    /**
     * Adds whether the current media is remotely located.
     *
     * @param isRemote true if the url points to a file on a remote server
     */
    public IntentBuilder withRemote(boolean isRemote) {
        this.intent.putExtra("nextcode.iplayer2.videoIsRemote", isRemote);
        return this;
    }

    public void goHome() {
        Intent HomeIntent = new Intent(Intent.ACTION_MAIN);
        // NEW_TASK is needed because context may not be an activity.
        HomeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        HomeIntent.addCategory(Intent.CATEGORY_HOME);
        context.startActivity(HomeIntent);
    }

    /**
     * Starts a send intent to share the application link
     */
    public void shareApp() {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        String shareBody = context.getString(R.string.play_store_uri);
        shareIntent.setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, shareBody);
        // Starts the send intent directly, without a chooser.
        context.startActivity(shareIntent);
    }
}
