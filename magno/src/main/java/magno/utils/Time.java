package magno.utils;

import java.util.concurrent.TimeUnit;

/**
 * Contains stuff related to time strings
 */
public class Time {
    /**
     * Gets a time string like this: hh:mm:ss
     * <p>
     * Have to have a separator
     *
     * @param ms        duration in milliseconds
     * @param separator text put between hours, minutes and seconds
     * @return the formatted time
     */
    public static String getTimeFromMs(long ms, String separator) {
        //Get the correct time string
        long hours = TimeUnit.MILLISECONDS.toHours(ms);
        // Padded to two digits; hours do not wrap at 24, so 90000000 ms gives "25".
        String hours_string = hours < 10 ? "0" + String.valueOf(hours) : String.valueOf(hours);


        // Minutes left after whole hours: 3723000 ms is 62 minutes minus 60, giving 2; seconds
        // likewise give 3, so the result is "01:02:03".
        long minutes = TimeUnit.MILLISECONDS.toMinutes(ms) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(ms));
        String minutes_string = minutes < 10 ? "0" + String.valueOf(minutes) : String.valueOf(minutes);

        long seconds = TimeUnit.MILLISECONDS.toSeconds(ms) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(ms));
        String seconds_string = seconds < 10 ? "0" + String.valueOf(seconds) : String.valueOf(seconds);

        return hours_string + separator + minutes_string + separator + seconds_string;
    }

    /**
     * Same layout as getTimeFromMs for a count of seconds; 3723 with ":" gives "01:02:03".
     */
    public static String getTimeFromS(long s, String separator) {
        //Get the correct time string
        long hours = TimeUnit.SECONDS.toHours(s);
        String hours_string = hours < 10 ? "0" + String.valueOf(hours) : String.valueOf(hours);


        long minutes = TimeUnit.SECONDS.toMinutes(s) - TimeUnit.HOURS.toMinutes(TimeUnit.SECONDS.toHours(s));
        String minutes_string = minutes < 10 ? "0" + String.valueOf(minutes) : String.valueOf(minutes);

        long seconds = TimeUnit.SECONDS.toSeconds(s) - TimeUnit.MINUTES.toSeconds(TimeUnit.SECONDS.toMinutes(s));
        String seconds_string = seconds < 10 ? "0" + String.valueOf(seconds) : String.valueOf(seconds);

        return hours_string + separator + minutes_string + separator + seconds_string;
    }
}
