package magno.mvc.view;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * A screen of the application. open creates the view and runs its onCreate on the calling thread,
 * which must be the FX thread when the view builds its scene.
 */
public abstract class View {

    /* Data handed to the view when it is opened */
    protected JSONObject data = new JSONObject();

    public abstract void onCreate();

    /**
     * Opens a view
     *
     * @param view_class the view to create, with a constructor without arguments
     * @param data       data for the view
     * @return the view, or null when it could not be created
     */
    public static View open(Class<? extends View> view_class, JSONObject data) {
        try {
            // The view class needs an accessible no-argument constructor; otherwise the failure is
            // logged and null is returned.
            View view = view_class.getDeclaredConstructor().newInstance();
            // Set before onCreate so onCreate can read it; a null argument replaces the default
            // empty object.
            view.data = data;
            // Exceptions thrown by onCreate are not caught here.
            view.onCreate();
            return view;
        } catch (ReflectiveOperationException ex) {
            Logger.getLogger(View.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
    }

}
