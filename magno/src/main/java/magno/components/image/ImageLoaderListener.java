/*
 * Callback telling whether an image load ended in error.
 */
package magno.components.image;

public interface ImageLoaderListener {
    
    public void onImageLoadComplete(boolean has_error);
    
}
