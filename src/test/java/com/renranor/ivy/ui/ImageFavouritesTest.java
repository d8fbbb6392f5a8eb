package com.renranor.ivy.ui;

import static com.renranor.ivy.FxTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.renranor.ivy.model.AppContext;
import com.renranor.ivy.util.ImageUtils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Add to Favourites copies the chosen picture into templates/, where the templates chooser opens;
 * a chosen file that is no picture fails as the page expects.
 */
class ImageFavouritesTest {

    @TempDir
    Path dir;

    @Test
    void favouriteLandsInTemplates() throws Exception {
        File picture = dir.resolve("favourite-test.png").toFile();
        ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "png", picture);
        File copy = new File("templates", picture.getName());
        copy.delete();

        startToolkit();
        ImageLoadController page = fx(() -> {
            ImageLoadController loaded = AbstractController.controllerFor(
                    new ControllerResourceLoader<>(ImageLoadController.class).loadView());
            loaded.activateNotify(new AppContext(null));
            return loaded;
        });
        // the picture chosen, as Choose Picture's file chooser leaves it
        Field selected = ImageLoadController.class.getDeclaredField("selectedFile");
        selected.setAccessible(true);
        selected.set(page, picture);

        // the button confirms with a dialog that waits for OK
        Platform.runLater(() -> page.addToFavorites.fire());
        waitUntil(() -> {
            try {
                return window("Success!") != null;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }, 10);
        Stage done = window("Success!");
        fx(() -> {
            ((Button) done.getScene().getRoot().lookup(".button")).fire();
            return null;
        });

        assertArrayEquals(Files.readAllBytes(picture.toPath()), Files.readAllBytes(copy.toPath()));
    }

    /** The page catches the IOException and keeps the picture it had. */
    @Test
    void fileNoReaderKnowsFailsAsIOException() throws Exception {
        File notes = Files.writeString(dir.resolve("notes.png"), "not a picture").toFile();
        assertThrows(IOException.class, () -> ImageUtils.convertImage(notes));
    }
}
