package magno.request;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

import magno.utils.Log;

public class RequestUtils {

    private static final String TAG = "RequestUtils";

    /*
     *  Test connectivity. Takes the IP address, or the host name looks for in the parameters
     */
    public static boolean checkNetworkStatus(String address) {
        try {
            int timeOut = 5000;
            // isReachable may use ICMP or a TCP echo probe and returns false on timeout after 5
            // seconds.
            return InetAddress.getByName(address).isReachable(timeOut);
        } catch (UnknownHostException ex) {
            Logger.getLogger(RequestUtils.class.getName()).log(Level.SEVERE, null, ex);
            /* Debug */
            Log.m(TAG, "Unknown Host Exception");
            /* /Debug */
        } catch (IOException ex) {
            Logger.getLogger(RequestUtils.class.getName()).log(Level.SEVERE, null, ex);
            /* Debug */
            Log.m(TAG, "IO Exception");
            /* /Debug */
        }
        return false;
    }

    /*
     *  Test connectivity against a primary and a backup public DNS server
     */
    public static boolean checkNetworkStatus() {
        // Test primary DNS server
        if (checkNetworkStatus("8.8.8.8")) {
            return true;
        }
        // Test secondary DNS server
        return checkNetworkStatus("8.8.4.4");
    }

}
