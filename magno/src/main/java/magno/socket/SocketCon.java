package magno.socket;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Timer;
import java.util.TimerTask;

import javafx.concurrent.Task;

import magno.mvc.controller.Controllers;
import magno.utils.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single-client server kept in static state: each accepted connection gets one request line, one
 * reply, then is closed before the next accept.
 */
public class SocketCon {
    //Logging
    private static final String TAG = "Socket";

    //Setup for the port
    private static int PORT = 5000;

    //The actual server/socket
    private static ServerSocket serverSocket;

    //The connected client
    private static Socket socket;

    //The stream to send back the Data
    private static DataOutputStream out;

    //The message we received
    private static String receivedMsg;

    //Callback for the application
    private static SocketCallback callback;

    //Are we currently listening?
    private static boolean listen = false;

    //Amount of ms to wait before restarting the socket
    private static int resetSocketTime = 60000;

    //Has the startup already happened once
    private static boolean timerFired = false;

    /**
     * Sets the callback for the application
     *
     * @param newCallback SocketCallback
     */
    public static void setCallback(SocketCallback newCallback) {
        callback = newCallback;
    }

    /**
     * Getter for listen var
     *
     * @return boolean
     */
    public static boolean isOpen() {
        return listen;
    }

    /**
     * Starts the asynchronous task
     */
    public static void start() {
        // The same Task instance is run every time; as a FutureTask it runs only once, so later
        // calls do not start another listener.
        new Thread(task).start();
    }

    /**
     * Stops the listening ServerSocket and the received Socket
     *
     * @return boolean
     */
    private static boolean stopSocket() {
        Log.i(TAG, "Stopping socket...");
        // Cleared before closing so the accept loop does not begin another pass.
        listen = false;

        try {
            // socket is null before the first startSocket and is usually already closed after each
            // reply.
            if (socket != null && !socket.isClosed()) {
                socket.close();
            }

            if (serverSocket != null && !serverSocket.isClosed()) {
                serverSocket.close();
            }

            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Sets the socket up again
     *
     * @return boolean
     */
    private static boolean restartSocket() {
        Log.m(TAG, "Restarting socket...");
        // A restart is scheduled only when both sockets closed; if closing failed, nothing listens
        // again.
        if (stopSocket()) {
            Log.m(TAG, "Starting socket...");
            // Starts again after resetSocketTime on the timer's thread, so repeated errors do not
            // nest calls
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    startSocket();
                }
            }, resetSocketTime);
            return true;
        } else {
            Log.e(TAG, "Error stopping socket...");
            return false;
        }
    }

    /**
     * Asyncronous task to listen for a socket connection
     */
    private static Task<Integer> task = new Task<Integer>() {
        @Override
        protected Integer call() throws Exception {
            startSocket();
            return 1;
        }
    };

    private static void startSocket() {
        if (!timerFired) {
            timerFired = true;
        }

        listen = true;

        try {
            // Binding fails while PORT is still in use; the exception reaches the catch below,
            // which retries after resetSocketTime (60000 ms, one minute).
            serverSocket = new ServerSocket(PORT);

            //The connected client
            socket = new Socket();

            Log.m(TAG, "Waiting for connections");

            do {

                // Blocks until a client connects; clients are served strictly one after another.
                socket = serverSocket.accept();

                Log.m(TAG, "New client connected!");

                //To read from the connection
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));

                //To send back the data
                out = new DataOutputStream(socket.getOutputStream());

                Log.m(TAG, "Confirm client connection...");

                Log.m(TAG, "Wait for message...");

                // Only the first line of each connection is read; anything after it is ignored.
                receivedMsg = in.readLine();

                // The client closed without sending a line
                if (receivedMsg == null) {
                    socket.close();
                    continue;
                }

                Log.m(TAG, "Received message: " + receivedMsg);

                String talkbackMsg = "";

                // Fixed probe strings are answered without JSON parsing.
                if (receivedMsg.equals("isnicedriving?")) {
                    talkbackMsg = "drivingisnice!";
                } else if (receivedMsg.equals("boxidentifier?")) {
                    talkbackMsg = "Facilbox!";
                } else if (receivedMsg.equals("jarpath?")) {
                    talkbackMsg = "";
                } else {
                    try {
                        JSONObject receivedObj = new JSONObject(receivedMsg);

                        // Expected request form: {"controller": ..., "action": ..., "data":
                        // {...}}; the reply is whatever Controllers.start returns.
                        if (receivedObj.optString("controller") != null && receivedObj.optString("action") != null && receivedObj.optJSONObject("data") != null) {
                            Log.s(TAG, "Controller: " + receivedObj.getString("controller") + ", Action: " + receivedObj.getString("action") + ", Data: " + receivedObj.getJSONObject("data"));
                            talkbackMsg = Controllers.start(receivedObj.getString("controller"), receivedObj.getString("action"), receivedObj.getJSONObject("data"));

                        } else {
                            // The same reply is given for JSON that lacks the expected fields and
                            // for text that is not JSON.
                            talkbackMsg = "ilovedriving";
                        }
                    } catch (JSONException e) {
                        talkbackMsg = "ilovedriving";
                        e.printStackTrace();
                    }
                }


                //Send back to the client.
                out.write(talkbackMsg.getBytes("UTF-8"));

                socket.close();
            } while (listen);

        } catch (Exception e) {
            Log.e(TAG, "Error: " + e.getMessage());
            // Any failure, including one on a single client's stream, closes both sockets and
            // waits resetSocketTime before listening again.
            restartSocket();
        }
    }

    /**
     * One timer thread runs every scheduled restart.
     */
    private static Timer timer = new Timer();
    /**
     * Task that restarts the socket when run
     */
    private static TimerTask timerTask = new TimerTask() {
        @Override
        public void run() {
            restartSocket();
        }
    };
}
