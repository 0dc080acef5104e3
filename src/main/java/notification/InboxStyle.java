package notification;

import androidx.core.app.NotificationCompat;

public class InboxStyle extends NotificationCompat.InboxStyle {
}
