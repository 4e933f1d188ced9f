/*
 * Formats a millisecond duration as words by dividing it by the day, hour, minute, second and,
 * optionally, millisecond in turn.
 */
package nz.co.meldavia.android.util;

/**
 * Time helpers.
 */
public class JSATimeUtil {

    /**
     * Largest unit first and parallel to UNIT_NAMES; the remainder step in the loop depends on
     * this order.
     */
    private static final long[] UNIT_MILLIS = { 86400000L, 3600000L, 60000L, 1000L, 1L };
    private static final String[] UNIT_NAMES = { "day", "hour", "minute", "second", "millisecond" };

    public static String humanReadableDuration(long millis) {
        return humanReadableDuration(millis, false);
    }

    /**
     * For example 3723000 gives "1 hour 2 minutes 3 seconds".
     *
     * @param includeMillis whether milliseconds are shown too; otherwise they are dropped.
     */
    public static String humanReadableDuration(long millis, boolean includeMillis) {
        int units = includeMillis ? UNIT_MILLIS.length : UNIT_MILLIS.length - 1;
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < units; i++) {
            // For 3723000: 0 days, then 1 hour leaving 123000, then 2 minutes leaving 3000, then 3
            // seconds; units with a zero count are left out.
            long count = millis / UNIT_MILLIS[i];
            millis %= UNIT_MILLIS[i];
            if (count != 0) {
                builder.append(builder.length() == 0 ? "" : " ").append(count).append(" ").append(UNIT_NAMES[i])
                        .append(count == 1 ? "" : "s");
            }
        }
        // When no unit has a non-zero count the result is "0 seconds", or "0 milliseconds" with
        // includeMillis, so 999 without milliseconds gives "0 seconds".
        return builder.length() == 0 ? "0 " + UNIT_NAMES[units - 1] + "s" : builder.toString();
    }
}
