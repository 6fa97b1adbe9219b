package magno.request;

/**
 * Receives the result of a Request.
 */
public interface RequestListener {

    // On result callback
    public void onResult(String identifier, String result);

}
