// Stands in for the maker's net.midario.khtoolbox KHTime (not published): time arithmetic and
// date text. Only the members the app calls.
package net.midario.khtoolbox.foundation;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public final class KHTime {

    private static final long MINUTE = 60 * 1000L;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;

    private KHTime() {
    }

    /** Whole minutes from fromMillis to toMillis. */
    public static long getMinuteDelta(long fromMillis, long toMillis) {
        return (toMillis - fromMillis) / MINUTE;
    }

    /** True when millis lies in the hour before now (a time in the future is not). */
    public static boolean isWithinLastHour(long millis) {
        long age = System.currentTimeMillis() - millis;
        return age >= 0 && age < HOUR;
    }

    /** True when millis falls on today's date in the device zone. */
    public static boolean isToday(long millis) {
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(millis);
        Calendar now = Calendar.getInstance();
        return then.get(Calendar.YEAR) == now.get(Calendar.YEAR)
                && then.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR);
    }

    /** e.g. "Mar 5, 2024 3:07 PM" in the device zone. */
    public static String getDescriptiveDateString(long millis) {
        return new SimpleDateFormat("MMM d, yyyy h:mm a", Locale.US).format(new Date(millis));
    }

    /** "just now", "5 minutes ago", "3 hours ago", "2 days ago", or the date after a week. */
    public static String getTimeAgoString(long millis) {
        long age = Math.max(0, System.currentTimeMillis() - millis);
        if (age < MINUTE) {
            return "just now";
        } else if (age < HOUR) {
            return plural(age / MINUTE, "minute");
        } else if (age < DAY) {
            return plural(age / HOUR, "hour");
        } else if (age < 7 * DAY) {
            return plural(age / DAY, "day");
        }
        return new SimpleDateFormat("MMM d, yyyy", Locale.US).format(new Date(millis));
    }

    private static String plural(long count, String unit) {
        return count + " " + unit + (count == 1 ? "" : "s") + " ago";
    }
}
