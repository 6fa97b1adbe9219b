/*
 * Loads one image from an SMB share, an HTTP(S) URL or a local path on a background thread, then
 * shows it in an ImageView. The view and the listener are static, so every ImageLoader shares them
 * and the last value set wins. A loader gets its view and source from the constructor or later
 * from load(view, source). call() reads the image, then posts to the JavaFX thread to set it on
 * the view and tell the listener whether it failed.
 */
package magno.components.image;

import java.io.File;
import java.io.InputStream;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

import jcifs.smb.SmbFile;

public class ImageLoader extends Task<String> {

    private static ImageView image_view = null;
    private String source = null, actual_source = null;
    private Image actual_image = null;
    private static ImageLoaderListener listener;
    Thread t;

    /**
     * Leaves the source null, so load() takes the error branch; it also resets the shared static
     * view to null.
     */
    public ImageLoader() {
        this.initialize(null, null);
    }

    public ImageLoader(ImageView _image_view, String _source) {
        this.initialize(_image_view, _source);
    }

    private void initialize(ImageView _image_view, String _source) {
        ImageLoader.image_view = _image_view;
        this.source = _source;
        // A Thread can be started only once, so load(view, source) rebuilds it here before
        // starting again. A Task runs only once too: once a thread has run it, the new thread
        // calls call() itself.
        boolean ran = this.t != null && this.t.getState() != Thread.State.NEW;
        this.t = new Thread(!ran ? this : new Runnable() {
            @Override
            public void run() {
                try {
                    ImageLoader.this.call();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void setListener(ImageLoaderListener _listener) {
        ImageLoader.listener = _listener;
    }

    /**
     * Starts the thread built in initialize; Thread.start throws IllegalThreadStateException if
     * this is called a second time.
     */
    public void load() {
        this.t.start();
    }

    public void load(ImageView _image_view, String _source) {
        this.initialize(_image_view, _source);
        this.t.interrupt();
        this.t.start();
    }

    @Override
    protected String call() throws Exception {
        if (this.source != null && ImageLoader.image_view != null) {
            // Load the new image
            System.out.println("ImageLoader - Loading image from: " + this.source);
            Image image;
            if (this.source.contains("smb://")) {
                // Load from SMB
                SmbFile file = new SmbFile(this.source);
                InputStream stream = file.getInputStream();
                image = new Image(stream);
                stream.close();
                this.actual_source = this.source;
                this.actual_image = image;
            } else if (this.source.contains("http://") || this.source.contains("https://")) {
                // Img url
                image = new Image(this.source);
                this.actual_source = this.source;
                this.actual_image = image;
            } else {
                // Local File
                File file = new File(this.source);
                image = new Image(file.toURI().toString());
                this.actual_source = this.source;
                this.actual_image = image;
            }

            // An exception thrown above, for example by the SMB stream, leaves call() before this
            // point, so neither the view nor the listener hears of it. The view is changed through
            // runLater because JavaFX requires scene-graph changes on its own thread.
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    // Load new Image
                    ImageLoader.image_view.setImage(ImageLoader.this.actual_image);
                    if (ImageLoader.listener != null) {
                        ImageLoader.listener.onImageLoadComplete(ImageLoader.this.actual_image.isError());
                    } else {
                        // No listener
                        System.out.println("ImageLoader - Null listener");
                    }
                }
            });
        } else {
            // Unlike the success path, this listener call runs on the loader thread, not the
            // JavaFX thread.
            System.out.println("ImageLoader - Error loading image!");
            // Called with true when the source or view is null
            if (this.listener != null) {
                this.listener.onImageLoadComplete(true);
            }
        }
        return "";
    }
}
