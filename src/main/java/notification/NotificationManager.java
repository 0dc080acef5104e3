package notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;

import androidx.core.app.NotificationManagerCompat;

/**
 * NotificationManagerCompat (final in androidx.core 1.0.0) with createNotificationChannel, which it
 * lacks there, taken from the framework's NotificationManager (API 26+).
 */
public class NotificationManager {

    final Context context;
    final NotificationManagerCompat compat;

    NotificationManager(Context context) {
        this.context = context;
        this.compat = NotificationManagerCompat.from(context);
    }

    public static NotificationManager from(Context context) {
        return new NotificationManager(context);
    }

    public void notify(int id, Notification notification) {
        compat.notify(id, notification);
    }

    public void cancel(int id) {
        compat.cancel(id);
    }

    public void createNotificationChannel(NotificationChannel channel) {
        ((android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .createNotificationChannel(channel);
    }
}
