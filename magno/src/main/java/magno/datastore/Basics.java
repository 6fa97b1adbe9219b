package magno.datastore;

import javafx.geometry.Rectangle2D;
import javafx.stage.Screen;
import javafx.stage.Stage;

/* Global constants, settings and utilities */
public class Basics {
    
    /* JavaFX main class and stage */
    public static Class mainClass;
    public static Stage mainStage;
    /* Screen size */
    public static Rectangle2D screenSize;
    
    /**
     * Reads the screen through JavaFX, so call after the toolkit has started.
     */
    public static void init(Class main_class, Stage main_stage) {
        initConfig();
        mainClass = main_class;
        mainStage = main_stage;
        screenSize = getScreenSize();
    }
    
    /**
     * Visual bounds leave out taskbars and docks, so this can be smaller than the full screen.
     */
    public static Rectangle2D getScreenSize() {
        // The bounds that represent the usable area on the primary screen.
        return Screen.getPrimary().getVisualBounds();
    }
    
    private static void initConfig() {
    }
    
}
