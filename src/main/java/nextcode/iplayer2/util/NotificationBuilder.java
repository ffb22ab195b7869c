package nextcode.iplayer2.util;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.NotificationCompat;

import java.util.Date;

import nextcode.iplayer2.R;

/**
 * Builder class for building notifications
 */
public class NotificationBuilder {
    private final NotificationCompat.Builder builder;
    private final NotificationManager notificationManager;
    private final Context context;
    private int notificationId;
    private int requestCode;
    private boolean ongoing;

    private NotificationBuilder(Context context, NotificationManager notificationManager) {
        this.context = context;
        this.notificationManager = notificationManager;

        builder = new NotificationCompat.Builder(context);
        // Truncating the millisecond time to int keeps only the low 32 bits, so its sign is
        // arbitrary before abs. Math.abs of Integer.MIN_VALUE stays negative.
        notificationId = Math.abs((int) new Date().getTime());
        // requestCode stays 0, so PendingIntents for equal intents share an identity and replace
        // one another.
        requestCode = 0;
        ongoing = false;

        builder.setColor(ContextCompat.getColor(context, R.color.colorPrimary));
    }

    public static NotificationBuilder create(Context context) {
        return new NotificationBuilder(context, getNotificationManager(context));
    }

    private static NotificationManager getNotificationManager(Context context) {
        return (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Sets the notification id
     *
     * @param id The notification id usually used for getting
     *           the notification to update it later
     */
    public NotificationBuilder setId(int id) {
        this.notificationId = id;
        return this;
    }

    /**
     * Sets the intent for the notification to start a specific
     * activity.
     *
     * @param intent Used in PendingIntent to start the specific
     *               activity
     */
    public NotificationBuilder setIntent(Intent intent) {
        // CLEAR_TOP with SINGLE_TOP delivers the intent to an existing top instance instead of
        // creating a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Lets the target activity tell that it was opened from a notification.
        intent.putExtra("nextcode.iplayer2.fromNotification", true);

        // CANCEL_CURRENT drops a matching earlier PendingIntent, so the new extras take effect.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode,
                intent, PendingIntent.FLAG_CANCEL_CURRENT);
        builder.setContentIntent(pendingIntent);
        return this;
    }

    /**
     * Sets the title for the notification
     *
     * @param title The title of the notification
     */
    public NotificationBuilder setTitle(String title) {
        builder.setContentTitle(title);
        return this;
    }

    /**
     * Sets the ongoing flag so notification cannot be dismissed
     *
     * @param ongoing true if the notification should not be dismissed
     */
    public NotificationBuilder setOngoing(boolean ongoing) {
        builder.setOngoing(ongoing);
        return this;
    }

    /**
     * Issues the current notification
     */
    public void show() {
        // Reusing an id updates the existing notification instead of adding another.
        notificationManager.notify(notificationId, builder.build());
    }

    /**
     * Sets the title for the notification
     *
     * @param id String resource id
     */
    public NotificationBuilder setTitleRes(int id) {
        setTitle(context.getString(id));
        return this;
    }

    /**
     * Sets the content text for the notification
     *
     * @param text The content text of the notification
     */
    public NotificationBuilder setContentText(String text) {
        builder.setContentText(text);
        return this;
    }

    /**
     * Sets the small icon of this notification
     *
     * @param id Drawable resource id
     */
    public NotificationBuilder setSmallIcon(int id) {
        builder.setSmallIcon(id);
        return this;
    }

    /**
     * Sets the large icon of this notification
     *
     * @param id Drawable resource id
     */
    public NotificationBuilder setLargeIcon(int id) {
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), id);
        builder.setLargeIcon(bitmap);
        return this;
    }

    /**
     * Cancels a notification and removes it from status bar
     *
     * @param id Notification id to be cancelled
     */
    public void cancel(int id) {
        // Cancels the given id, not this builder's notificationId.
        notificationManager.cancel(id);
    }
}
