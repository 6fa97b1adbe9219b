package magno.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.scene.paint.Color;

import magno.datastore.Basics;

public class ResourcesUtils {

    /**
     * Parses a color to rgb
     *
     * @param hex_color color in #RRGGBB form
     * @return Color
     */
    public static Color parseColor(String hex_color) {
        // Expects "#RRGGBB"; "#FF8000" gives rgb(255, 128, 0). Shorter input or non-hex digits
        // throw, and characters after index 6 are ignored.
        return Color.rgb(Integer.valueOf(hex_color.substring(1, 3), 16),
                Integer.valueOf(hex_color.substring(3, 5), 16),
                Integer.valueOf(hex_color.substring(5, 7), 16));
    }

    /**
     * Gets the JAR path
     *
     * @param jarName boolean should the name of the jar be included
     * @return path of the JAR
     */
    public static String getJARPath(boolean jarName) {
        String path = Basics.mainClass.getProtectionDomain().getCodeSource().getLocation().getPath();
        File f = null;

        try {
            // The code source location comes URL-encoded, so "%20" must be turned back into a
            // space before building a File.
            f = new File(URLDecoder.decode(path, "UTF-8"));

        } catch (UnsupportedEncodingException ex) {
            Logger.getLogger(ResourcesUtils.class.getName()).log(Level.SEVERE, null, ex);
            return "";
        }

        path = f.getPath();

        if (!jarName) {
            path = f.getParent();
        }

        return path;
    }

    /**
     * Gets the JAR path
     *
     * @return path of the JAR
     */
    public static String getJARPath() {
        return getJARPath(false);
    }


    /**
     * Read any file in the jar/file
     *
     * @param path the path of the file
     * @return the file content
     */
    public static String readFile(String path) {
        String file_string = "";
        File f = new File(path);

        // A missing path yields an empty string rather than an error.
        if (f.exists()) {
            try {
                InputStream is = new FileInputStream(path);
                file_string = readFile(is);

            } catch (FileNotFoundException ex) {
                Logger.getLogger(ResourcesUtils.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        return file_string;
    }

    /**
     * Reads the inputStream into a string
     *
     * @param is inputStream to read
     * @return File content.
     */
    public static String readFile(InputStream is) {
        String file_string = "";
        // Decodes with the platform default charset; closing the reader also closes the caller's
        // stream.
        BufferedReader br = new BufferedReader(new InputStreamReader(is));

        try {
            StringBuilder sb = new StringBuilder();
            String line = br.readLine();

            while (line != null) {
                sb.append(line);
                // Every line, including the last, gets "\n", so "a\r\nb" becomes "a\nb\n".
                sb.append("\n");
                line = br.readLine();
            }

            file_string = sb.toString();

        } catch (IOException ex) {
            // Partial content is discarded on a read error, and the result stays empty.
            Logger.getLogger(ResourcesUtils.class.getName()).log(Level.SEVERE, null, ex);

        } finally {
            try {
                br.close();

            } catch (IOException ex) {
                Logger.getLogger(ResourcesUtils.class.getName()).log(Level.SEVERE, null, ex);

            }
        }

        return file_string;
    }
}
