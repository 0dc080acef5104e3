/*
 * Formats a date with a new SimpleDateFormat for each call, in the default locale.
 */
package common;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateFormatter {
    public static String formatDate(String pattern, Date date) {
        return new SimpleDateFormat(pattern).format(date);
    }
}
