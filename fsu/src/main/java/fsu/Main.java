/*
 * Starts the JavaFX desktop window and prepares logging before showing the first screen. start
 * turns off implicit exit and routes the window close request to exit, then initialize hides the
 * stage, hands it to Basics, adds the icon and points Log at a dated file in a logs folder next to
 * the JAR. It then deletes log files older than seven days and any subdirectories in that folder.
 * Finally it sizes and places a transparent window and opens HomeView.
 */
package fsu;

import fsu.views.home.HomeView;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.scene.image.Image;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.WindowEvent;

import magno.datastore.Basics;
import magno.mvc.view.View;
import magno.mvc.view.ViewCallback;
import magno.utils.Log;
import magno.utils.ResourcesUtils;

import org.json.JSONObject;

public class Main extends Application implements ViewCallback {
    
    private static final String TAG = "Main";
    
    Object view;
    
    public static void main(String[] args) {
        launch(args);
    }

    @Override
    public void start(Stage primaryStage) {
        // Implicit exit is off so that hiding the stage in initialize does not stop the JavaFX
        // runtime; the process then ends only through the close handler calling exit.
        Platform.setImplicitExit(false);
        primaryStage.setOnCloseRequest(new EventHandler<WindowEvent>() {
            @Override
            public void handle(WindowEvent event) {
                // Closing the window ends the whole process, not just this stage.
                exit();
            }
        });
        initialize(primaryStage);
    }
    
    /**
     * Inicia los datos de la aplicación en general
     * @param stage
     */
    private void initialize(Stage stage){
        
        stage.hide();
        Basics.init(Main.class, stage);
        
        stage.getIcons().add(new Image(Main.class.getResourceAsStream("icon.png")));
        
        // Elimina archivos de log viejos
        Date date = new Date ();
        Calendar cal = Calendar.getInstance ();
        cal.setTime(date);
        // The logs folder sits beside the JAR path and is created with mkdir when missing.
        String logs_folder_path = ResourcesUtils.getJARPath() + File.separator + "logs";
        File logs_folder = new File(logs_folder_path);
        if ( ! (logs_folder.exists() && logs_folder.isDirectory()) ){
            logs_folder.mkdir();
        }
        // The log name is day-month-year with no zero padding, so day 3 of month 5 gives
        // "3-5-<year>.log". This is the same shape the loop below splits on "-".
        Log.setPath(logs_folder_path+File.separator+cal.get(Calendar.DAY_OF_MONTH)+"-"+(cal.get(Calendar.MONTH)+1)+"-"+cal.get(Calendar.YEAR)+".log");
        
        File[] listOfFiles = logs_folder.listFiles(); 
        for (int i = 0; i < listOfFiles.length; i++) {
            // Revisa los archivos de log
            if (listOfFiles[i].isFile()) {
                String log_file = listOfFiles[i].getName();
                if (log_file.contains("-") && log_file.contains(".log")){

                    try {
                        Log.m(TAG, "Log file "+log_file);
                        // The extension is stripped first so the third split part is the bare
                        // year.
                        log_file = log_file.replace(".log", "");

                        String[] log_file_data = log_file.split("-");
                        String day = log_file_data[0];
                        String month = log_file_data[1];
                        String year = log_file_data[2];

                        DateFormat dateFormat = new SimpleDateFormat("d/M/yyyy");
                        // The parsed date is midnight of that day, while date is the current time.
                        // The difference is floored by 86,400,000 ms per day, so a file from eight
                        // days ago gives 8 and is deleted, and one from exactly seven days ago
                        // gives 7 and is kept.
                        Date log_file_date = dateFormat.parse(day+"/"+month+"/"+year);

                        // diferencia entre fechas en días
                        long date_diff = (date.getTime() - log_file_date.getTime()) / (24 * 60 * 60 * 1000);

                        // Si el archivo tiene más de 7 días entonces eliminará el archivo
                        if (date_diff > 7){
                            Log.e(TAG, "Log file DELETE");
                            // Elimina el archivo
                            listOfFiles[i].delete();
                        } else {
                            Log.s(TAG, "Log file MAINTAIN");
                        }

                    } catch (ParseException | ArrayIndexOutOfBoundsException ex) {
                        // Names with fewer than three dash-separated parts, or parts that do not
                        // parse as a date, land here. The file is left in place and the loop moves
                        // on.
                        Logger.getLogger(Main.class.getName()).log(Level.SEVERE, null, ex);
                        Log.e(TAG, "Time parse exception");
                    }
                }
            // Si es un directorio entonces lo intenta eliminar
            } else if (listOfFiles[i].isDirectory()) {
                Log.m(TAG, "Directory in logs directory to delete "+listOfFiles[i].getName());
                // File.delete removes only an empty directory, so a non-empty one stays.
                listOfFiles[i].delete();
            }
        }
        
        stage.setTitle("Facilauto Sync");
        stage.initStyle(StageStyle.TRANSPARENT);
        
        int stage_width = 364, stage_height = 420;
        stage.setWidth(stage_width);
        stage.setHeight(stage_height);
        // The right edge sits 10 px inside the primary screen's visual bounds; for a 1920 px wide
        // screen X is 1920 − 364 − 10 = 1546. Y is not set here.
        stage.setX(Screen.getPrimary().getVisualBounds().getWidth() - stage_width - 10);
        
        // The home view opens with an empty JSON object as its parameters.
        View.open(HomeView.class, new JSONObject());
    }
    
    /**
     * Cierra la aplicación
     */
    public static void exit(){
        // Platform.exit stops JavaFX, and System.exit(0) then ends the JVM, including any
        // non-JavaFX threads.
        Platform.exit();
        System.exit(0);
    }
   
}
