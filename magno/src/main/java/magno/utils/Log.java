package magno.utils;

import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Console logger with ANSI colours; every line is also appended to the file at PATH when one is
 * set.
 */
public class Log {

    //The path for all logs
    private static String PATH = null;
    //Colors
    public static final String BLACK = "30";
    public static final String RED = "31";
    public static final String GREEN = "32";
    public static final String YELLOW = "33";
    public static final String BLUE = "34";
    public static final String MAGENTA = "35";
    public static final String CYAN = "36";
    public static final String WHITE = "37";
    //Back ground colors
    public static final String BACK_BG = "40";
    public static final String RED_BG = "41";
    public static final String GREEN_BG = "42";
    public static final String YELLOW_BG = "43";
    public static final String BLUE_BG = "44";
    public static final String MAGENTA_BG = "45";
    public static final String CYAN_BG = "46";
    public static final String WHITE_BG = "47";

    /**
     * Sets the log path
     *
     * @param path the file the log lines are appended to
     */
    public static void setPath(String path) {
        // Passing null turns file logging off again.
        PATH = path;
    }

    /**
     * Make a message in the console in black on a white background
     *
     * @param TAG the identifier of the message
     * @param MSG the message that you would like to debug
     */
    public static void m(String TAG, String MSG) {
        m(TAG, MSG, BLACK, WHITE_BG);
    }

    /**
     * Make a message in the console with a custom color and back ground color
     *
     * @param TAG        the identifier of the message
     * @param MSG        the message that you would like to debug
     * @param COLOR      The color define above
     * @param BACKGROUND The background color defined above
     */
    public static void m(String TAG, String MSG, String COLOR, String BACKGROUND) {
        // m("Socket", "x") prints ESC[30;47m, the date mark, "Socket: x", then ESC[0m, which
        // resets the colours so later console output is plain.
        System.out.println("\033[" + COLOR + ";" + BACKGROUND + "m" + getDateMark() + TAG + ": " + MSG + (char) 27 + "[0m");
        write(TAG, MSG);
    }

    /**
     * Make a message in the console in blue
     *
     * @param TAG the identifier of the message
     * @param MSG the message that you would like to debug
     */
    public static void i(String TAG, String MSG) {
        System.out.println("\033[" + BLUE + "m" + getDateMark() + TAG + ": " + MSG + (char) 27 + "[0m");
        write(TAG, MSG);
    }

    /**
     * Make a error message in the console in red
     *
     * @param TAG the identifier of the message
     * @param MSG the message that you would like to debug
     */
    public static void e(String TAG, String MSG) {
        System.out.println("\033[" + RED + "m" + getDateMark() + TAG + ": " + MSG + (char) 27 + "[0m");
        write(TAG, MSG);
    }

    /**
     * Make a success message in the console in green
     *
     * @param TAG the identifier of the message
     * @param MSG the message that you would like to debug
     */
    public static void s(String TAG, String MSG) {
        System.out.println("\033[" + GREEN + "m" + getDateMark() + TAG + ": " + MSG + (char) 27 + "[0m");
        write(TAG, MSG);
    }

    /**
     * Write to the log file
     *
     * @param TAG the identifier of the message
     * @param MSG the message to write
     */
    private static void write(String TAG, String MSG) {
        if (PATH == null) {
            return;
        }

        PrintWriter writer = null;

        try {
            // The file is opened in append mode and closed on every call; failures go to
            // java.util.logging and are never thrown to the caller.
            writer = new PrintWriter(new BufferedWriter(new FileWriter(PATH, true)));
            writer.println(getDateMark() + TAG + ": " + MSG);
            // Closing again in finally does nothing once closed; it covers the exception path.
            writer.close();
        } catch (FileNotFoundException ex) {
            Logger.getLogger(Log.class.getName()).log(Level.SEVERE, null, ex);
        } catch (UnsupportedEncodingException ex) {
            Logger.getLogger(Log.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(Log.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            if (writer != null) {
                writer.close();
            }
        }
    }

    /**
     * Gets the date in DD/MM/YYYY HH:MM format
     *
     * @return String
     */
    private static String getDateMark() {
        // Day 5 of the third month at 9:07 gives "[05/03/" + year + " 09:07] ".
        Date date = new Date();
        // Uses the default time zone and locale.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        //Calculate the day
        String DAY;

        DAY = String.valueOf(cal.get(Calendar.DATE));
        if (cal.get(Calendar.DATE) < 10) {
            DAY = "0" + DAY;
        }

        //Calculate the month
        String MONTH;
        // Calendar.MONTH counts from 0, so 1 is added before padding.
        MONTH = String.valueOf(cal.get(Calendar.MONTH) + 1);

        if (cal.get(Calendar.MONTH) + 1 < 10) {
            MONTH = "0" + MONTH;
        }

        //Calculate the year
        String YEAR;
        YEAR = String.valueOf(cal.get(Calendar.YEAR));

        // Only years below 10 get a leading zero; a year is otherwise printed as is.
        if (cal.get(Calendar.YEAR) < 10) {
            YEAR = "0" + YEAR;
        }

        //Calculate the hour
        String HOUR;
        // HOUR_OF_DAY is the 24-hour clock, 0 to 23.
        HOUR = String.valueOf(cal.get(Calendar.HOUR_OF_DAY));

        if (cal.get(Calendar.HOUR_OF_DAY) < 10) {
            HOUR = "0" + HOUR;
        }

        //Calculate the minute
        String MINUTE;
        MINUTE = String.valueOf(cal.get(Calendar.MINUTE));

        if (cal.get(Calendar.MINUTE) < 10) {
            MINUTE = "0" + MINUTE;
        }

        return "[" + DAY + "/" + MONTH + "/" + YEAR + " " + HOUR + ":" + MINUTE + "] ";
    }

}
