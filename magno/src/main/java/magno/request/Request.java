/*
 * Sends one HTTP request asynchronously and hands the response body to a RequestListener. Callers
 * set the URL, method, timeout and key/value parameters, then call execute(), which logs the
 * settings and passes them to performRequest. That method goes through the Swing event thread and
 * the JavaFX thread, then starts a new Thread running a Task. The Task opens the connection, sends
 * the parameters as a query string for GET or as the body for POST, reads the reply and calls
 * onResult with the text or null. Type and port are only logged; the connection goes to the URL as
 * given.
 */
package magno.request;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.concurrent.Task;

import javax.swing.SwingUtilities;

import magno.utils.Log;

/* List of some response code
 * 1xx: Informational - Request received, continuing process
 * 2xx: Success - The action was successfully received, understood, and accepted
 * 3xx: Redirection - Further action must be taken in order to complete the request
 * 4xx: Client Error - The request contains bad syntax or cannot be fulfilled
 * 5xx: Server Error - The server failed to fulfill an apparently valid request
 */

public class Request {

    /**
     * One key/value pair; setURLParameter appends, so a key may appear more than once.
     */
    class URLParameter {

        String key;
        String value;
    }
    private static final String TAG = "Request";

    /* radiobuttons style coded values */
    public static final int HTTP = 80, HTTPS = 443;
    /**
     * Selector codes for setRequestMethod, not sent over the wire; any other code means GET.
     */
    public static final int GET = 1024, POST = 1048;
    /* Request var */
    private int type = HTTP, port = HTTP;
    /**
     * In milliseconds, used for both the connect and the read timeout; 60000 allows 60 s for each.
     */
    private int timeout = 60000;
    private URL url = null;
    private String method = "GET";
    private List<URLParameter> parameters = new ArrayList<>();
    /**
     * Called by onResult without a null check, so it must be set before execute().
     */
    private RequestListener listener;
    /**
     * Returned to the listener as the identifier, so one listener can tell several requests apart.
     */
    private String requestID = "Default";

    public Request() {
        this.setPortDefault();
    }

    /**
     * Stores the type as given, unlike setType; setPortDefault and getParsedType then treat any
     * unknown value as HTTP and port 80.
     */
    public Request(int type) {
        this.type = type;
        this.setPortDefault();
    }

    /**
     * Does not touch the port: new Request() followed by setType(HTTPS) keeps port 80.
     */
    public void setType(int type) {
        switch (type) {
            case HTTP:
                this.type = HTTP;
                break;
            case HTTPS:
                this.type = HTTPS;
                break;
            default:
                this.type = HTTP;
                break;
        }
    }

    public int getType() {
        return type;
    }

    public String getParsedType() {
        switch (type) {
            case HTTP:
                return "HTTP";
            case HTTPS:
                return "HTTPS";
            default:
                return "HTTP";
        }
    }

    private void setPortDefault() {
        switch (type) {
            case HTTP:
                port = 80;
                break;
            case HTTPS:
                port = 443;
                break;
            default:
                port = 80;
                break;
        }
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getPort() {
        return port;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public int getTimeout() {
        return this.timeout;
    }

    public void setListener(RequestListener listener) {
        this.listener = listener;
    }

    public void setRequestID(String requestID) {
        this.requestID = requestID;
    }

    /**
     * The argument is ignored; the stored ID is returned.
     */
    public String getRequestID(String requestID) {
        return this.requestID;
    }

    // Sets an URL
    public void setURL(URL url) {
        this.url = url;
    }

    // Converts an String to URL
    public boolean setURL(String url) {
        try {
            this.url = new URL(url);
            return true;
        } catch (MalformedURLException ex) {
            Logger.getLogger(Request.class.getName()).log(Level.SEVERE, null, ex);
        }
        return false;
    }

    // Gets the url
    public URL getURL() {
        return this.url;
    }

    // Sets the request method GET || POST
    public void setRequestMethod(int method) {
        switch (method) {
            case GET:
                this.method = "GET";
                break;
            case POST:
                this.method = "POST";
                break;
            default:
                this.method = "GET";
                break;
        }
    }

    // Sets a parameter to URL
    public void setURLParameter(String key, String value) {
        // Only the value is URL-encoded later; the key is used as given.
        URLParameter parameter = new URLParameter();
        parameter.key = key;
        parameter.value = value;
        this.parameters.add(parameter);
    }

    // Gets all the URL parameters separated with &
    public String getURLParameters() {
        // Entries are joined in insertion order, with & only between them: ("q","a b") and
        // ("n","1") give "q=a+b&n=1", and no parameters give an empty string.
        String url_parameters = "";
        for (int i = 0; i < this.parameters.size(); i++) {
            try {
                URLParameter parameter = this.parameters.get(i);
                url_parameters = url_parameters + parameter.key + "="
                        + URLEncoder.encode(parameter.value, "UTF-8");
                if (i < this.parameters.size() - 1) {
                    url_parameters = url_parameters + "&";
                }
            } catch (UnsupportedEncodingException ex) {
                Logger.getLogger(Request.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return url_parameters;
    }

    // Deletes a URL parameter
    public boolean deleteURLParameter(String key) {
        // Removes only the first entry with this key, and returns true whether or not one was
        // found.
        URLParameter parameter = this.getURLParameterForKey(key);
        if (parameter != null) {
            // Found the URL parameter
            this.parameters.remove(parameter);
        }
        return true;
    }

    // Gets the parameter defined for key param
    public URLParameter getURLParameterForKey(String key) {
        for (int i = 0; i < this.parameters.size(); i++) {
            URLParameter parameter = this.parameters.get(i);
            // Found the URL parameter
            if (parameter.key.equals(key)) {
                return parameter;
            }
        }
        return null;
    }

    // Cleans and prepares the parameters array
    public boolean cleanURLParameters() {
        // A fresh list replaces the old one; always returns true.
        this.parameters = new ArrayList<>();
        return true;
    }

    // Establishes a connection with the webservice
    public boolean execute() {
        // True means only that the request was scheduled; its outcome reaches the listener later.
        // Without a URL nothing is sent and the listener is not called.
        if (this.url != null) {
            /* Debug */
            Log.m(this.TAG, this.requestID);
            Log.m(this.TAG, this.getParsedType());
            Log.m(this.TAG, this.url.toString());
            Log.m(this.TAG, this.method);
            Log.m(this.TAG, String.valueOf(this.port));
            Log.m(this.TAG, this.getURLParameters());
            /* /Debug */
            this.performRequest(this.requestID, this.type, this.method, this.port, this.url, this.getURLParameters());
            return true;
        } else {
            return false;
        }
    }

    // Performs the HTTP request
    private void performRequest(final String id,
            final int type,
            final String method,
            final int port,
            final URL url,
            final String parameters) {
        // Execute all the request in other thread
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // Platform.runLater needs the JavaFX toolkit to be started, or it throws
                // IllegalStateException.
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        // The network work runs on a new plain thread, so neither UI thread blocks
                        // while waiting.
                        Task<Integer> task = new Task<Integer>() {
                            @Override
                            protected Integer call() throws Exception {
                                HttpURLConnection connection = null;
                                try {
                                    //Create connection; GET carries the parameters in the URL
                                    connection = (HttpURLConnection) (method.equals("GET") && !parameters.isEmpty()
                                            ? new URL(url + (url.getQuery() == null ? "?" : "&") + parameters)
                                            : url).openConnection();
                                    connection.setRequestMethod(method);
                                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                                    // Content-Length is the byte length of the parameter string,
                                    // and it is sent even for GET, where the parameters travel in
                                    // the URL.
                                    connection.setRequestProperty("Content-Length", ""
                                            + Integer.toString(parameters.getBytes().length));
                                    connection.setRequestProperty("Content-Language", "es-ES");
                                    connection.setConnectTimeout(timeout);
                                    connection.setReadTimeout(timeout);

                                    connection.setUseCaches(false);
                                    connection.setDoInput(true);
                                    // Output only for POST, whose parameters go in the request
                                    // body; with output on, GET would be sent as POST.
                                    connection.setDoOutput(method.equals("POST"));

                                    //Send request
                                    if (method.equals("POST")) {
                                        DataOutputStream wr = new DataOutputStream(
                                                connection.getOutputStream());
                                        wr.writeBytes(parameters);
                                        wr.flush();
                                        wr.close();
                                    }

                                    //Get Response
                                    InputStream is = connection.getInputStream();
                                    BufferedReader rd = new BufferedReader(new InputStreamReader(is));
                                    StringBuffer response = new StringBuffer();
                                    String line;
                                    // Each line, the last one included, is followed by '\r', so a
                                    // reply "ok\n" arrives as "ok\r".
                                    while ((line = rd.readLine()) != null) {
                                        response.append(line);
                                        response.append('\r');
                                    }
                                    rd.close();
                                    // Reponse to the code
                                    Request.this.onResult(id, response.toString());
                                } catch (Exception e) {
                                    // Any failure, such as a timeout, an HTTP error status or a
                                    // bad URL, ends here and reports null for this ID.
                                    Log.e(TAG, e.toString());
                                    Request.this.onResult(id, null);
                                } finally {
                                    // Runs on success and on failure, releasing the connection
                                    // either way.
                                    if (connection != null) {
                                        connection.disconnect();
                                    }
                                }
                                // The Task's value is never read; results travel only through
                                // onResult.
                                return 0;
                            }
                        };
                        (new Thread(task)).start();
                    }
                });
            }
        });
    }

    /**
     * Runs on the worker thread, not the JavaFX or Swing thread, so a listener that updates the UI
     * must hand the work off itself.
     */
    private void onResult(String identifier, String result) {
        this.listener.onResult(identifier, result);
    }
}
