/*
 * Builds and posts one ongoing notification. The constructor registers a notification channel on
 * API 26 and later. The first buildNotification call creates the builder, and later calls reuse
 * it, changing only the text and the tap action. notify relies on that call to set
 * notificationManager, then posts under a fixed id.
 */
package net.belnoza.agent;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

public class NotificationWrapper {
    private NotificationManagerCompat notificationManager = null;
    private NotificationCompat.Builder notificationBuilder = null;
    private String CHANNEL_ID = "";
    private String NAME = "";

    public NotificationWrapper(Context context, String name, String channel_id) {
        NAME = name;
        CHANNEL_ID = channel_id;
        // Channels exist only from API 26; on older versions the channel id is not used.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, NAME, importance);
            notificationChannel.setDescription(NAME);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    public Notification buildNotification(Context context, String content_text) {
        // Lazy setup happens only on the first call, so the icon, the title and the context
        // captured here stay fixed afterwards.
        if(notificationManager == null) {
            notificationManager = NotificationManagerCompat.from(context);
            notificationBuilder = new NotificationCompat.Builder(context, CHANNEL_ID);
            notificationBuilder.setSmallIcon(getNotificationIcon());
            notificationBuilder.setContentTitle(NAME);
            // Later updates under the same id refresh the notification without alerting again.
            notificationBuilder.setOnlyAlertOnce(true);
        }
        Intent showActivity = new Intent(context, ActivityApp.class);
        // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0, so a tap
        // opens ActivityApp.
        PendingIntent pendingShowActivity = PendingIntent.getActivity(context, 0, showActivity, PendingIntent.FLAG_CANCEL_CURRENT);
        notificationBuilder.setContentText(content_text).setContentIntent(pendingShowActivity);
        Notification notification = notificationBuilder.build();
        // Marks the notification as belonging to a foreground service and keeps the user from
        // clearing it.
        notification.flags |= Notification.FLAG_FOREGROUND_SERVICE | Notification.FLAG_NO_CLEAR;
        return notification;
    }

    public void notify(Context context, String content_text) {
        Notification notification = buildNotification(context, content_text);
        // The fixed id 1 makes each call replace the previous notification instead of adding a new
        // one.
        notificationManager.notify(1, notification);
    }

    private int getNotificationIcon() {
        // Lollipop and later get the gray icon; earlier versions get the standard icon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return R.drawable.icon_gray;
        }
        return R.drawable.icon;
    }
}
