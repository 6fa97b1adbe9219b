/*
 * Tests that ImageLoader puts a file's image into an ImageView and then calls its listener with a
 * has-error flag. Each listener completes a CompletableFuture that the test waits on for up to 30
 * seconds, so the tests assume the listener is called even when loading fails. FxToolkit.start
 * comes first because the loading runs through JavaFX.
 */
package magno.components.image;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.scene.image.ImageView;

import javax.imageio.ImageIO;

import magno.FxToolkit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImageLoaderTest {

    @Test
    void loadsALocalImageIntoTheView(@TempDir Path folder) throws Exception {
        FxToolkit.start();
        Path png = folder.resolve("foto.png");
        // A 3 by 2 transparent PNG; its width of 3 tells this image apart from the later one,
        // which is 5 wide.
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_ARGB), "png", png.toFile());
        ImageView view = new ImageView();
        CompletableFuture<Boolean> has_error = new CompletableFuture<>();
        ImageLoader loader = new ImageLoader(view, png.toString());
        // The listener gets the has-error flag, so false means the image loaded.
        loader.setListener(has_error::complete);
        loader.load();

        assertFalse(has_error.get(30, TimeUnit.SECONDS));
        // The width checks that the loaded image was set on the view.
        assertEquals(3, view.getImage().getWidth());

        // The same loader loads again
        Path other = folder.resolve("otra.png");
        ImageIO.write(new BufferedImage(5, 2, BufferedImage.TYPE_INT_ARGB), "png", other.toFile());
        CompletableFuture<Boolean> has_error_again = new CompletableFuture<>();
        loader.setListener(has_error_again::complete);
        // A new future is needed because the first one is already complete; load with a view and a
        // path reuses the same loader for a new source.
        loader.load(view, other.toString());
        assertFalse(has_error_again.get(30, TimeUnit.SECONDS));
        assertEquals(5, view.getImage().getWidth());
    }

    @Test
    void withoutSourceOrImageTheListenerIsToldOfTheError(@TempDir Path folder) throws Exception {
        FxToolkit.start();
        CompletableFuture<Boolean> has_error = new CompletableFuture<>();
        // A loader with no view and no source must report an error instead of failing silently.
        ImageLoader loader = new ImageLoader();
        loader.setListener(has_error::complete);
        loader.load();
        assertTrue(has_error.get(30, TimeUnit.SECONDS));

        CompletableFuture<Boolean> missing_has_error = new CompletableFuture<>();
        // A path to a file that does not exist must also report an error.
        ImageLoader missing = new ImageLoader(new ImageView(), folder.resolve("no.png").toString());
        missing.setListener(missing_has_error::complete);
        missing.load();
        assertTrue(missing_has_error.get(30, TimeUnit.SECONDS));
    }

}
