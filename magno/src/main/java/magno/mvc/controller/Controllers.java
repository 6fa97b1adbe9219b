/*
 * Answers a controller/action request with a JSON string, and only the controller name is checked.
 * "board" yields the empty object "{}", and any other name yields success "false" with an error
 * whose reason is "Undefined action" and code "100". action and data are not read.
 */
package magno.mvc.controller;

import org.json.JSONException;
import org.json.JSONObject;

public class Controllers {
    
    public static String start(String controller, String action, JSONObject data) {
        String response = (new JSONObject()).toString();
        if (!controller.equals("board")) {
            // Undefined controller
            JSONObject response_obj = new JSONObject();
            try {
                response_obj.put("success", "false");
                JSONObject error = new JSONObject();
                error.put("reason", "Undefined action");
                error.put("code", "100");
                response_obj.put("error", error);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            response = response_obj.toString();
        }
        return response;
    }
    
}
