/*
 * Serves text strings by key from a UTF-8 JSON resource named Strings.json, located relative to
 * this class. get calls load while loaded is false. load reads the resource through readFile and
 * parses it into the shared strings object.
 */
package fsu.res;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class StringsParser {
    
    private static int lang = 1;
    private static JSONObject strings = new JSONObject();
    public static boolean loaded = false;
    
    /**
     * A key absent from the JSON makes getString throw JSONException, which is logged and leaves
     * the result as "".
     */
    public static String get(String key){
        if ( ! loaded) {
            load();
        }
        String ret = "";
        if (strings.optString(key) != null){
            try {
                ret = strings.getString(key);
            } catch (JSONException ex){
                Logger.getLogger(StringsParser.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return ret;
    }
    
    private static void load(){
        try {
            String strings_file = readFile(StringsParser.class.getResourceAsStream("Strings.json"));
            // If reading or parsing fails, strings keeps its earlier object, initially empty, so
            // every get returns "".
            strings = new JSONObject(strings_file);
        } catch (IOException ex) {
            Logger.getLogger(StringsParser.class.getName()).log(Level.SEVERE, null, ex);
        } catch (JSONException ex) {
            Logger.getLogger(StringsParser.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    private static String readFile(InputStream is) throws IOException {
        String file_string = "";
        // The bytes are decoded as UTF-8 whatever the platform default charset is.
        BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        try {
            StringBuilder sb = new StringBuilder();
            String line = br.readLine();

            while (line != null) {
                sb.append(line);
                // Each line, including the last, gets a trailing newline, which the JSON parser
                // treats as whitespace.
                sb.append("\n");
                line = br.readLine();
            }
            file_string = sb.toString();
        } finally {
            // Closing in finally releases the reader and stream even when readLine throws.
            br.close();
        }
        return file_string;
    }
 
}
