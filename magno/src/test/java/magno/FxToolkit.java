package magno;

import javafx.application.Platform;

/**
 * Starts the JavaFX toolkit once for the tests whose code runs through Task or Platform.runLater.
 */
public class FxToolkit {

    public static synchronized void start() {
        try {
            // Platform.startup throws IllegalStateException if the toolkit already runs, so every
            // test may call this.
            Platform.startup(() -> { });
        } catch (IllegalStateException already_started) {
        }
    }

}
