/*
 * Builds and posts one quiet notification for the speedometer under a fixed id. The constructor
 * fetches the system NotificationManager. prepareNotification then registers the
 * minimum-importance channel and creates the shared builder, so it must run before setIntent,
 * setIcon or setContent, which all use that builder. setContent is the step that actually posts,
 * and each call replaces the notification with the same id; cancel removes it.
 */
package fr.melsanix.app.floatingspeedometer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

public class NotificationHelper {
    private NotificationCompat.Builder mNotifBuilder;
    private Context ctx;
    private String CHANNEL_STR_LOW_ID = "fr.melsanix.app.floatingspeedometer";
    private CharSequence CHANNEL_LOW_NAME = "Speedometer service";
    private int notifId;
    private NotificationManager mNotificationManager;

    NotificationHelper(Context ctx, int id)
    {
        this.ctx = ctx;
        this.notifId = id;

        mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    void prepareNotification()
    {
        createLowChannel();

        // The channel-aware builder exists only from Android O onward. Older versions use the
        // legacy constructor and get their quietness from the priority, sound and vibration
        // settings below instead of from a channel.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            mNotifBuilder = new NotificationCompat.Builder(ctx, CHANNEL_STR_LOW_ID);
        } else {
            mNotifBuilder = new NotificationCompat.Builder(ctx);
            mNotifBuilder.setSound(null);
        }

        mNotifBuilder.setSmallIcon(R.drawable.notif_ico).setAutoCancel(true);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            mNotifBuilder.setChannelId(CHANNEL_STR_LOW_ID);
        } else {
            mNotifBuilder.setPriority(Notification.PRIORITY_MIN);
            mNotifBuilder.setWhen(0);
            mNotifBuilder.setSound(null);
            mNotifBuilder.setVibrate(null);
        }
    }

    NotificationCompat.Builder getBuilder()
    {
        return mNotifBuilder;
    }

    private void createLowChannel() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

            // IMPORTANCE_MIN keeps the notification silent and out of the way. Registering an id
            // that already exists does not add a second channel, so repeating this on every
            // prepareNotification call still leaves one channel.
            NotificationChannel mNotificationLowChannel = new NotificationChannel(CHANNEL_STR_LOW_ID, CHANNEL_LOW_NAME, NotificationManager.IMPORTANCE_MIN);
            mNotificationLowChannel.enableLights(false);
            mNotificationLowChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            mNotificationLowChannel.enableVibration(false);

            mNotificationManager.createNotificationChannel(mNotificationLowChannel);
        }
    }

    void cancel()
    {
        mNotificationManager.cancel(notifId);
    }

    public void setIntent(PendingIntent pending)
    {
        mNotifBuilder.setContentIntent(pending);
    }

    public void setIcon(int icon)
    {
        mNotifBuilder.setSmallIcon(icon);
    }

    void setContent(String title, String content) {
        mNotifBuilder.setContentText(content);
        mNotifBuilder.setContentTitle(title);

        // Re-applies the same quiet settings as prepareNotification every time the text changes,
        // before posting.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            Log.w("NOTIF", "Low channel");
            mNotifBuilder.setChannelId(CHANNEL_STR_LOW_ID);
        } else {
            mNotifBuilder.setPriority(Notification.PRIORITY_MIN);
            mNotifBuilder.setWhen(0);
            mNotifBuilder.setSound(null);
            mNotifBuilder.setVibrate(null);
        }

        mNotifBuilder.setAutoCancel(true);
        // Emptying the builder's action list drops any buttons added before, so they do not carry
        // over into this post.
        mNotifBuilder.mActions.clear();

        mNotificationManager.notify(notifId, mNotifBuilder.build());
    }



}
