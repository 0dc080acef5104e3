package notification;

import androidx.core.app.NotificationCompat;

/** Custom content view inside the system decoration. */
public class NotificationStyle extends NotificationCompat.DecoratedCustomViewStyle {
}
