/*
 * Runs a desktop launcher that keeps a sync executable up to date, then starts it and exits.
 * onCreate loads or creates conf.json beside the JAR, builds a small draggable window with an
 * optional tray menu, and works out local MySQL settings from a template file, an Access database
 * or the config. It then reads an id from that database and starts check_version, which asks a
 * remote server for the current sync version. A matching version goes straight to start_sync;
 * otherwise update downloads a zip through FileManager, and the download and decompress callbacks
 * lead on to start_sync. An unreachable network starts a countdown on reConnectTimer and
 * reConnectTime that retries the step after RE_CONNECT_TIME seconds, and label changes made off
 * the FX thread go through Platform.runLater.
 */
package fsu.views.home;

import fs.utils.security.EncryptDecryptStringWithDES;

import fsu.Main;
import fsu.res.StringsParser;

import java.awt.AWTException;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.TextAlignment;

import magno.datastore.Basics;
import magno.datastore.mysql.MySQL;
import magno.files.FileManager;
import magno.files.FileManagerListener;
import magno.mvc.view.View;
import magno.request.Request;
import magno.request.RequestListener;
import magno.request.RequestUtils;
import magno.utils.Log;
import magno.utils.ResourcesUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives download and decompress progress as a FileManagerListener and HTTP results as a
 * RequestListener, so the update flow moves forward through these callbacks and not through return
 * values.
 */
public class HomeView extends View implements FileManagerListener, RequestListener {

    /* PARAMETERS */
    private double xOffset = 0;
    /**
     * Holds the scene coordinates of the last mouse press, so the drag handler keeps the grabbed
     * point under the cursor while the undecorated window moves.
     */
    private double yOffset = 0;
    
    private StackPane top_content;
    /**
     * Status text shown to the user, written from timers and callbacks, so every write is wrapped
     * in Platform.runLater.
     */
    private Label state_label;
    private ImageView internet_state_imageview;
        
    /* CONNECTED VARIABLES */
    private int reConnectTime = 0;
    /**
     * Ticks of reConnectTime count up to RE_CONNECT_TIME on this timer; each countdown creates a
     * new Timer and stores it here, and reConnect cancels it when the count is reached.
     */
    private Timer reConnectTimer = null;
    
    /* TRAY VARIABLES */    
    private TrayIcon trayIcon = null;
    /**
     * Lowercased once so hide() can look for "win" with a plain indexOf.
     */
    private static String OS = System.getProperty("os.name").toLowerCase();
    
    /* File manager */    
    FileManager fm = null;
    
    /* Config variables*/
    JSONObject CONFIG = new JSONObject();
    
    /* Database variables */
    MySQL DATABASE_DRIVER = null;
    /**
     * Stays null until onCreate resolves it from the template, the Access table or conf.json; it
     * is then passed to the MySQL driver.
     */
    private String LOCAL_SERVER = null;
    public static String LOCAL_DATABASE_NAME = "Aula";
    private String LOCAL_DATABASE_USER = "nuevo";
    private String LOCAL_DATABASE_PASSWORD = "DB_PASSWORD";
    
    /**
     * Set in onCreate when OAlumnos.mdb exists two directories above the JAR, and it picks which
     * source supplies the database settings.
     */
    private boolean ONLINE_SYSTEM = false;
    
    /**
     * Keeps "0" when the database connection or the query in onCreate fails, and is sent to the
     * server as dvs_id.
     */
    private String DVS_ID = "0";

    /* PARAMETERS */
    private final String TAG = "HomeView";
    /**
     * Host used both for the reachability check and to build SERVER.
     */
    private final String DOMAIN = "sync.updates.example";
    private final String SERVER = "http://" + DOMAIN;
    /**
     * Used as the countdown length in reConnect and as the delay, in seconds, before a retry after
     * an unsuccessful server reply.
     */
    private final int RE_CONNECT_TIME = 15; //seconds
    /**
     * Not final because onDownloadEnd replaces it with the path FileManager reports, which
     * onDecompressEnd later deletes.
     */
    private String FILE_COMPRESSED = "fs.zip";
    private final String SYNC_EXE = "fs.exe";
    /**
     * LOCAL and REMOTE choose the branch of check_version: send the request, or read the server's
     * reply.
     */
    private final int LOCAL = 1;
    private final int REMOTE = 2;
    
    /* ACTIVITIES */
    @Override public void onCreate() {
        // Setup runs in this order: config, window, tray, database settings, database id, then the
        // first version check, which needs DVS_ID and LOCAL_SERVER resolved first.
        Log.m(TAG, "ON CREATE", Log.WHITE, Log.BLUE_BG);
        
        // Delete ZIP file if exists
        File f = new File(ResourcesUtils.getJARPath() + File.separator + FILE_COMPRESSED);
        // Removes a zip left at the same path that update() downloads to.
        if(f.exists()) {
            f.delete();
        }
        
        /**************** MAKE CONFIGURATION ******************/
        File config_file = new File(ResourcesUtils.getJARPath() + File.separator + "conf.json");
        
        // If parsing fails CONFIG stays an empty object, so CONFIG.optInt("version") later reads
        // 0.
        if(config_file.exists())
        {                        
            String config_string = ResourcesUtils.readFile(ResourcesUtils.getJARPath() + File.separator + "conf.json");            
            try {
                CONFIG = new JSONObject(config_string);
            } catch (JSONException ex) {
                Logger.getLogger(HomeView.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        else
        {
            // On first run the config is written with version 0, so any other server version leads
            // to a download.
            try {
                //JSON Object
                CONFIG.put("version", 0);
                
                //Overwrite
                try {
                    String content = CONFIG.toString();
                    
                    File file = new File(ResourcesUtils.getJARPath() + File.separator + "conf.json");
        
                    // if file doesnt exists, then create it
                    if (!file.exists()) {
                        file.createNewFile();
                    }

                    FileWriter fw = new FileWriter(file.getAbsoluteFile());
                    // Closing the BufferedWriter also closes the wrapped FileWriter.
                    try (BufferedWriter bw = new BufferedWriter(fw)) {
                        bw.write(content);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } catch (JSONException ex) {
                Logger.getLogger(HomeView.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        /********************************************/
        
        Font.loadFont(HomeView.class.getResource("resources/TitilliumText25L004.otf").toExternalForm(), 10);

        // Root node; the mouse press and drag handlers on it move the whole window.
        BorderPane content = new BorderPane();
        
        StackPane content_box = new StackPane();       
        content.setCenter(content_box);
                
        //VERTICAL CONTENT
        VBox vertical_content = new VBox();        
        // The StackPane layers the column and the hide button, so the button sits over the column,
        // centered by default.
        content_box.getChildren().add(vertical_content);
        
        //TOP CONTENT        
        top_content = new StackPane();
        top_content.setId("top-content");
        // Top and bottom panes are each 364 by 210, so the column is 364 wide and 420 high.
        top_content.setPrefWidth(364);
        top_content.setPrefHeight(210);
        vertical_content.getChildren().add(top_content);
        
        Button hideButton = new Button();
        hideButton.setId("hide-button");
        hideButton.setMinSize(100, 115);
        hideButton.setMaxSize(100, 115);
        // The button runs on the FX thread, so hide() can touch the stage directly.
        hideButton.setOnAction(new EventHandler<ActionEvent>() { @Override public void handle(ActionEvent e) { hide(); } });        
        content_box.getChildren().add(hideButton);
        
        //BOTTOM CONTENT                        
        StackPane bottom_content = new StackPane();        
        bottom_content.setId("bottom-content");
        bottom_content.setPadding(new Insets(40, 40, 40, 40));
        bottom_content.setPrefWidth(364);
        bottom_content.setPrefHeight(210);
        vertical_content.getChildren().add(bottom_content);
        
        state_label = new Label();
        state_label.setId("state-label");
        state_label.setPrefHeight(75);
        state_label.setTextFill(Color.web("#FFFFFF"));
        state_label.setWrapText(true);
        state_label.setTextAlignment(TextAlignment.CENTER);
        bottom_content.getChildren().add(state_label);        
        StackPane.setAlignment(state_label, Pos.TOP_CENTER);
        
        // IMAGEVIEW INTERNET
        internet_state_imageview = new ImageView();
        // Starts on the image that update() uses when the server is reachable; the unreachable
        // branches set internet_state_2.
        Image internet_state_image = new Image(HomeView.class.getResourceAsStream("resources/internet_state_2.png"));        
        internet_state_imageview.setImage(internet_state_image);
        bottom_content.getChildren().add(internet_state_imageview);        
        StackPane.setAlignment(internet_state_imageview, Pos.BOTTOM_CENTER);
        
        // Without tray support trayIcon stays null, and hide() exits instead of minimizing, so the
        // tray message is never shown on a null icon.
        if(SystemTray.isSupported()) {
            // create the popup menu and get the SystemTray instance
            PopupMenu popup = new PopupMenu();
            SystemTray tray = SystemTray.getSystemTray();
            
            // about item
            MenuItem aboutItem = new MenuItem(StringsParser.get("Tray_string_1"));
            popup.add(aboutItem);
            popup.addSeparator();
            
            MenuItem openItem = new MenuItem(StringsParser.get("Tray_string_2"));
            openItem.addActionListener(new ActionListener()
            {
                @Override public void actionPerformed(java.awt.event.ActionEvent e) {
                    // AWT menu actions run on the AWT event thread, so show() is passed to the FX
                    // thread.
                    Platform.runLater(new Runnable() { @Override public void run() { show(); } });
                }
            });
            popup.add(openItem);
            popup.addSeparator();
            
            MenuItem exitItem = new MenuItem(StringsParser.get("Tray_string_3"));
            exitItem.addActionListener(new ActionListener()
            {
               @Override public void actionPerformed(java.awt.event.ActionEvent e) {
                   Main.exit();
               }
            });
            popup.add(exitItem);            
            // construct a TrayIcon
            java.awt.Image image =  Toolkit.getDefaultToolkit().getImage(Main.class.getResource("tray_icon.gif"));
            trayIcon = new TrayIcon(image, "Desk Updater", popup);            
            trayIcon.setPopupMenu(popup);
            
            try {
                // If adding fails only a log line is written; trayIcon is still set.
                tray.add(trayIcon);
            } catch (AWTException e) {
                Log.e(TAG, "Tray icon could not be added.");
            }
        }
        
        content.setOnMousePressed(new EventHandler<MouseEvent>() {
            @Override public void handle(MouseEvent event) {
                xOffset = event.getSceneX();
                yOffset = event.getSceneY();
            }
        });
        
        content.setOnMouseDragged(new EventHandler<MouseEvent>() {
            @Override public void handle(MouseEvent event) {
                // Screen position minus the press offset puts the window's corner where it keeps
                // the grabbed point under the cursor.
                Basics.mainStage.setX(event.getScreenX() - xOffset);
                Basics.mainStage.setY(event.getScreenY() - yOffset);
            }
        });
        
        // Scene is as large as the screen and transparent, so only the styled panes are visible.
        Scene scene = new Scene(content, Basics.screenSize.getWidth(), Basics.screenSize.getHeight());
        scene.getStylesheets().add(HomeView.class.getResource(TAG + ".css").toExternalForm());
        scene.setFill(Color.TRANSPARENT);
        Basics.mainStage.setScene(scene);
        Basics.mainStage.show();
        
        /****************** VERIFICAR SI EL SISTEMA ES ONLINE *********************/
        
        File online_check = new File(ResourcesUtils.getJARPath() + File.separator + ".." + File.separator + ".." + File.separator + "OAlumnos.mdb");
        
        // OAlumnos.mdb two levels above the JAR marks the online setup.
        if(online_check.exists())
        {
            ONLINE_SYSTEM = true;
        }
        
        /****************** BASE DE DATOS LOCAL *********************/
        
        if(ONLINE_SYSTEM) // Si es sistema online
        {            
            // The template is read from the same folder two levels above the JAR.
            File plantilla_fac_file = new File(ResourcesUtils.getJARPath() + File.separator + ".." + File.separator + ".." + File.separator + "plantilla.fac");            
            String plantilla_fac = ResourcesUtils.readFile(plantilla_fac_file.getAbsolutePath());            
            
            Log.m(TAG, "Pantilla fac path: " + plantilla_fac_file.getAbsolutePath(), Log.WHITE, Log.MAGENTA_BG);
            Log.m(TAG, "Pantilla fac exists: " + plantilla_fac_file.exists(), Log.WHITE, Log.MAGENTA_BG);
            // Guards the log line against a null read.
            Log.m(TAG, "Pantilla fac length: " + (plantilla_fac != null ? plantilla_fac.length() : 0), Log.WHITE, Log.MAGENTA_BG);
            
            // Settings come from fixed character ranges of the template: the name is characters
            // 1289 to 1353 trimmed, the user 1580 to 1595 (16 characters, untrimmed) and the
            // password 1870 to 1910 (41 characters, untrimmed). A missing or short file throws and
            // is caught below; for example a 1600-character template sets server, name and user,
            // then fails on the password, which keeps its field value.
            try
            {                
                // Database settings are read from fixed offsets of the template file
                String database = plantilla_fac.substring(1289, 1354).trim();
                // conf.json "local_server", when present, replaces the fixed address
                LOCAL_SERVER = CONFIG.optString("local_server", "203.0.113.10");
                LOCAL_DATABASE_NAME = database;
                LOCAL_DATABASE_USER = plantilla_fac.substring(1580, 1596);
                LOCAL_DATABASE_PASSWORD = plantilla_fac.substring(1870, 1911);

                Log.m(TAG,"DATABASE: " + database);
                Log.m(TAG,"USER: " + LOCAL_DATABASE_USER);
                // The password is never written to the log.
                Log.m(TAG,"PASSWORD: ****");
            }
            catch (Exception ex)
            {
                Log.e(TAG, "Exception!");
                Log.e(TAG, ex.getMessage());
            }            
        }
        else // Si no es un sistema online, o sea local
        {            
            // Offline setup: the server address is read from Escuela.mdb in the same folder.
            File offline_check = new File(ResourcesUtils.getJARPath() + File.separator + ".." + File.separator + ".." + File.separator + "Escuela.mdb");
                        
            if (offline_check.exists())
            {                
                // UCanAccess JDBC URL pointing at the Access file.
                String data = "jdbc:ucanaccess://" + offline_check.getAbsolutePath();
                
                try {
                    // Loads the UCanAccess driver class so DriverManager can resolve the
                    // jdbc:ucanaccess URL.
                    Class.forName("net.ucanaccess.jdbc.UcanaccessDriver");
                    
                    Connection conn = DriverManager.getConnection(data);
                    Statement s = conn.createStatement();
                    ResultSet rs = s.executeQuery("SELECT ruta FROM TipoServidor");

                    // Only the first row of TipoServidor is used; an empty table leaves
                    // LOCAL_SERVER null.
                    if(rs.next())
                        LOCAL_SERVER = rs.getString(1);
                    conn.close();
                }
                catch(SQLException ex)
                {
                    Log.e(TAG, ex.getLocalizedMessage());
                }
                catch (ClassNotFoundException ex)
                {
                    Log.e(TAG, ex.getLocalizedMessage());
                }                
            }
            else
            {
                Log.e(TAG, "Escuela.mdb path: " + offline_check.getAbsolutePath());                
                // With neither Access file present, conf.json's local_server is used, falling back
                // to a fixed address.
                LOCAL_SERVER = CONFIG.optString("local_server", "192.168.0.69");
            }
        }
                
        /****************** DATABASE CONNECTION *********************/
        DATABASE_DRIVER = new MySQL(LOCAL_SERVER, LOCAL_DATABASE_NAME, LOCAL_DATABASE_USER, LOCAL_DATABASE_PASSWORD);
        // On a failed connection no query runs and DVS_ID keeps its field value.
        if(DATABASE_DRIVER.connect())
        {
            try {               
                // Reads the idioma column of the first row, taking the value under its "data" key.
                DVS_ID = DATABASE_DRIVER.getRow("SELECT idioma FROM ConfiguraParametros").getJSONObject("idioma").getString("data");
                Log.m(TAG, "DVS_ID: " + DVS_ID);
            } catch (JSONException ex) {
                Logger.getLogger(HomeView.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        
        /****************** METHODS *********************/               
        fm = new FileManager();
        // Registered before any download so onDownloadEnd and onDecompressEnd reach this view.
        fm.setListener(this);
        
        // Starts the update chain by sending the version request.
        check_version(LOCAL, new JSONObject());                
    }
    
    /**
     * Minimizing to the tray happens only on Windows with tray support; elsewhere closing the
     * window ends the program.
     */
    private void hide() {
        // If running on Windows & SystemTray is supported, hide window; otherwise exit.
        if(SystemTray.isSupported() && OS.indexOf("win") >= 0) {
            Basics.mainStage.hide();
            // After the first hide, the firstTime flag keeps the tray balloon from showing again.
            showProgramIsMinimizedMsg();
        } else {
            Main.exit();
        }
    }
    
    private void show() {        
        // Only reachable from the tray menu, which exists only when the tray is supported.
        if (SystemTray.isSupported()) {
            Basics.mainStage.show();
        }
    }
    
    private boolean firstTime = true;
    /**
     * Shows the tray balloon on the first hide only, by clearing firstTime after the first call.
     */
    private void showProgramIsMinimizedMsg() {
        if (firstTime) {
            trayIcon.displayMessage("Some message.", "Some other message.", TrayIcon.MessageType.INFO);
            firstTime = false;
        }
    }
    
    /************ REQUEST *************/
    private final int CHECK_VERSION = 100;
    
    /**
     * With LOCAL it sends the version request, ignoring response; with REMOTE it reads the
     * decrypted reply passed by onResult.
     */
    private void check_version(int source, JSONObject response)
    {
        try 
        {
            if(source == LOCAL)
            {
                Platform.runLater(new Runnable() { @Override public void run() { state_label.setText(StringsParser.get("Home_string_1")); }});

                // Checks reachability of DOMAIN before building the request, so an offline machine
                // goes straight to the countdown.
                if(RequestUtils.checkNetworkStatus(DOMAIN))
                {
                    Platform.runLater(new Runnable() { @Override public void run() { state_label.setText(StringsParser.get("Home_string_3")); }});

                    JSONObject params = new JSONObject();
                    params.put("dvs_id", DVS_ID);

                    // The parameters are DES-encrypted as JSON text and sent as one URL parameter;
                    // onResult decrypts the reply the same way.
                    String parsedParams = EncryptDecryptStringWithDES.encrypt(params.toString());
                    Request request = new Request();
                    request.setListener(this);
                    // The id travels as the string "100" and onResult parses it back to pick the
                    // handler.
                    request.setRequestID(String.valueOf(CHECK_VERSION));
                    request.setType(Request.HTTP);
                    request.setRequestMethod(Request.GET);
                    request.setURL(SERVER);
                    request.setURLParameter("controller", "config");
                    request.setURLParameter("action", "check_updates");
                    request.setURLParameter("params",parsedParams);

                    if(request.execute())
                        Log.m(TAG, "Checking updates...");
                    else
                        Log.e(TAG, "Request error");
                }
                else
                {
                    Log.e(TAG, "Internet connection is unreacheable");

                    Platform.runLater(new Runnable() { @Override public void run() {
                        Image internet_state_image = new Image(HomeView.class.getResourceAsStream("resources/internet_state_2.png"));
                        internet_state_imageview.setImage(internet_state_image);
                        state_label.setText(StringsParser.get("Home_string_2") + RE_CONNECT_TIME);
                    }});                

                    reConnectTimer = new Timer();
                    // Ticks every second, starting after one second; reConnect counts them and
                    // retries check_version on the fifteenth.
                    reConnectTimer.scheduleAtFixedRate(new TimerTask() { @Override public void run() { reConnect(CHECK_VERSION); } }, 1000, 1000);
                }
            }
            else
            {
                // A missing "success" key throws JSONException and ends the chain in the catch
                // below, with no retry scheduled.
                if(response.getBoolean("success"))
                {
                    // The server version sits at data.versions.sync and is compared with the
                    // config version, which is 0 when absent; equal means up to date.
                    int version = response.getJSONObject("data").getJSONObject("versions").getInt("sync");

                    if(version == CONFIG.optInt("version"))
                        start_sync();
                    else
                        update();
                }
                else
                {
                    //Start recursive after RE_CONNECT_TIME seconds...
                    reConnectTimer = new Timer();
                    // An unsuccessful reply is retried once after 15000 ms, with no countdown
                    // shown.
                    reConnectTimer.schedule(new TimerTask() { @Override public void run() { check_version(LOCAL, new JSONObject()); } }, RE_CONNECT_TIME * 1000);
                }
            }
        }
        catch (JSONException ex) 
        { 
            Logger.getLogger(HomeView.class.getName()).log(Level.SEVERE, null, ex);
            Log.e(TAG, "Error obtaining VERSION from JSON");
        }
    }

    /**
     * Lets reConnect tell a pending download retry from a pending version check.
     */
    private final int UPDATE = 200;

    /**
     * Downloads the new package when the server is reachable; otherwise it starts the same
     * countdown as check_version, tagged UPDATE.
     */
    private void update()
    {
        Platform.runLater(new Runnable() { @Override public void run() { state_label.setText(StringsParser.get("Home_string_1")); }});

        if(RequestUtils.checkNetworkStatus(DOMAIN))
        {                                
                Platform.runLater(new Runnable() {
                    @Override public void run() {
                        // internet_state_1 marks a reachable server while the download runs.
                        Image internet_state_image = new Image(HomeView.class.getResourceAsStream("resources/internet_state_1.png"));                
                        internet_state_imageview.setImage(internet_state_image);
                        state_label.setText(StringsParser.get("Home_string_4"));
                    }});

            // The identifier "sync" is what onDownloadEnd and onDecompressEnd match on; the target
            // is the JAR folder.
            fm.download("sync", "http://files.updates.example/software/sync/" + FILE_COMPRESSED, ResourcesUtils.getJARPath() + File.separator + FILE_COMPRESSED);
        }
        else
        {
            Log.e(TAG, "Internet connection is unreacheable");            

            Platform.runLater(new Runnable() {
                @Override public void run() {
                    Image internet_state_image = new Image(HomeView.class.getResourceAsStream("resources/internet_state_2.png"));
                    internet_state_imageview.setImage(internet_state_image);
                    state_label.setText(StringsParser.get("Home_string_2") + RE_CONNECT_TIME);
                }});

            reConnectTimer = new Timer();
            reConnectTimer.scheduleAtFixedRate(new TimerTask() { @Override public void run() { reConnect(UPDATE); } }, 1000, 1000);
        }                            
    }
    
    /**
     * Called once a second by reConnectTimer; id names the step to retry when the countdown ends.
     */
    private void reConnect(int id)
    {
        reConnectTime++;

        // With RE_CONNECT_TIME 15, ticks 1 to 14 show 14 down to 1 seconds left, and tick 15 falls
        // to the else branch.
        if(reConnectTime < RE_CONNECT_TIME)
        {
            Platform.runLater(new Runnable() { @Override public void run() { state_label.setText(StringsParser.get("Home_string_2") + (RE_CONNECT_TIME - reConnectTime)); }});
        }
        else
        {
            // Stops further ticks and resets the counter, so the next countdown starts again from
            // zero.
            reConnectTimer.purge();
            reConnectTimer.cancel();
            reConnectTime = 0;

            // Ids other than CHECK_VERSION and UPDATE are ignored, so no retry happens for them.
            switch(id)
            {
                case CHECK_VERSION: { check_version(LOCAL, new JSONObject()); break; }
                case UPDATE: { update(); break; }
            }
        }
    }
    
    /**
     * Starts the sync program from the JAR folder and, once it is started, ends this launcher.
     */
    private void start_sync()
    {
        String path = ResourcesUtils.getJARPath()+File.separator;
        
        try 
        {
            // The first element is the program to run; the folder path and the last string are
            // passed to it as arguments.
            String[] commands = {path + SYNC_EXE, path, "cmd /c start"};
            Runtime.getRuntime().exec(commands);
            
            // Reached only if exec did not throw.
            Main.exit();
        } 
        catch (IOException ex) 
        {
            // On failure the launcher stays open and nothing further is scheduled.
            Logger.getLogger(HomeView.class.getName()).log(Level.SEVERE, null, ex);
            Log.e(TAG, "Error on executing Sync process");
            Log.e(TAG, ex.getLocalizedMessage());
        }
    }

    @Override public void onDownloadProcess(final float percent)
    {
        // Shows two decimals, so 42.5 is shown as 42.50%.
        Platform.runLater(new Runnable() { @Override public void run() { state_label.setText(StringsParser.get("Home_string_5") + String.format("%.2f", percent) + "%"); }});
    }

    @Override public void onDownloadEnd(boolean success, String identifier, String path) {
        if(identifier.equals("sync")) 
        {
            if(success) 
            {                
                // Later steps use the path FileManager reports in place of the default file name.
                FILE_COMPRESSED = path;
                fm.decompress("sync", FILE_COMPRESSED, ResourcesUtils.getJARPath());
                Platform.runLater(new Runnable() { @Override public void run() { state_label.setText(StringsParser.get("Home_string_6")); }});
            }
            else
            {
                // A failed download goes back through update(), which checks the network again
                // before downloading.
                update();
            }
        }
    }

    /**
     * Decompress progress is not shown.
     */
    @Override public void onDecompressProcess(float percent) { }

    @Override public void onDecompressEnd(boolean success, String identifier, String output)
    {
        if(identifier.equals("sync")) 
        {
            if(success) 
            {
                Log.s(TAG, "File decompressed!");
                Platform.runLater(new Runnable() { @Override public void run() { state_label.setText(StringsParser.get("Home_string_7")); }});                
                
                // Points at the downloaded zip, since onDownloadEnd replaced FILE_COMPRESSED with
                // its path.
                File f = new File(FILE_COMPRESSED);
        
                if(f.exists())
                {
                    // delete file directly, if not, set to delete on exit
                    
                    Log.i(TAG, "Deleting zip file: " + FILE_COMPRESSED);
                    
                    // Marks the file writable before deleting; if delete still returns false,
                    // removal is left to JVM exit.
                    f.setWritable(true);

                    try
                    {
                        if(f.delete())
                            Log.s(TAG, "Zip file deleted!");
                        else
                        {
                            f.deleteOnExit();
                            Log.e(TAG, "Zip file \"" + FILE_COMPRESSED + "\" deleting error!");
                        }
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();

                        Log.e(TAG, "Zip file \"" + FILE_COMPRESSED + "\" deleting error!");
                        Log.e(TAG, "Exception: " + e.toString());
                    }
                }
                else
                    Log.e(TAG, "Zip file \"" + FILE_COMPRESSED + "\" not found!");
                
                Log.m(TAG, "Opening sync on: " + ResourcesUtils.getJARPath() + File.separator + SYNC_EXE);
                
                // The sync program starts whether or not the zip was removed.
                start_sync();
            }
            else
            {
                // A failed decompression stops the flow here, with the window left open.
                Log.e(TAG, "Error on uncompressing zip file");
            }
        }
    }    
    
    /************ API *************/

    @Override public void onResult(String identifier, String result) {
        // Identifiers come from setRequestID, so "100" becomes CHECK_VERSION.
        int id = Integer.parseInt(identifier);
        
        Log.i(TAG, identifier);
        Log.i(TAG, "ENCRYPTED");
        Log.s(TAG, result);
        
        //A failed request (null result) is tried again after the RE_CONNECT_TIME countdown
        if(result == null)
        {
            reConnectTimer = new Timer();
            // A null result reuses the countdown; with id 100, reConnect calls check_version again
            // after 15 ticks.
            reConnectTimer.scheduleAtFixedRate(new TimerTask() { @Override public void run() { reConnect(id); } }, 1000, 1000);
            return;
        }
        
        try
        {
            JSONObject response = new JSONObject(result);            
                // The outer JSON carries the encrypted payload under "response"; the decrypted
                // text is parsed again as the real reply.
                response = new JSONObject(EncryptDecryptStringWithDES.decrypt(response.getString("response")));
            
            Log.i(TAG, "DECRYPTED");
            Log.s(TAG, response.toString());
            
            // Only the version request is handled; other ids are decrypted and logged but not
            // acted on.
            switch(id)
            {
                case CHECK_VERSION:
                    check_version(REMOTE, response); //Request source = 2
                    break;
            }
        }
        catch (JSONException ex) 
        {
            Logger.getLogger(HomeView.class.getName()).log(Level.SEVERE, null, ex);
            Log.e(TAG, "JSON exception on HomeView - onResult API");
        }
    }
}
