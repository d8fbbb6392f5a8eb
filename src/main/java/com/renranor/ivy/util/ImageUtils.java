package com.renranor.ivy.util;

import com.renranor.commons.logging.LogContext;

import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.io.File;
import java.io.IOException;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.Cursor;
import javafx.scene.image.Image;

import javax.imageio.ImageIO;

import org.imgscalr.Scalr;

/**
 * Contains methods intended to simplify loading images.
 */
public final class ImageUtils {

  private static final int PREF_WIDTH = 480;
  private static final int PREF_HEIGHT = 360;

  // Cannot be instantiated.
  private ImageUtils() {
  }

  /**
   * Loads an image given the relative path.
   *
   * @param imageName
   * @return The Image
   */
  public static Image newImage(final String imageName) {
    return new Image(ImageUtils.class.getResourceAsStream("/images/" + imageName));
  }

  /**
   * Creates a new cursor given the relative path.
   *
   * @param imageName
   * @return The cursor
   */
  public static Cursor newCursor(final String imageName) {
    return Cursor.cursor(ImageUtils.class.getResource("/images/" + imageName).toExternalForm());
  }

  public static Image convertImage(File inputImage) throws IOException {
    BufferedImage input = ImageIO.read(inputImage);
    if (input == null) {
      throw new IOException("No image reader for " + inputImage);
    }
    if (input.getWidth() > input.getHeight()) {
      // resize to width
      LogContext.fine("Resizing to width from %s, %s", input.getWidth(), input.getHeight());
      input = Scalr.resize(input, PREF_WIDTH, new BufferedImageOp[]{Scalr.OP_ANTIALIAS});
      LogContext.fine("Now %s, %s", input.getHeight(), input.getWidth());
    }
    else {
      // resize to height (square pictures too, so they fit the 480x360 video)
      LogContext.fine("Resizing to height from %s, %s", input.getWidth(), input.getHeight());
      input = Scalr.resize(input, PREF_HEIGHT, new BufferedImageOp[]{Scalr.OP_ANTIALIAS});
      LogContext.fine("Now %s, %s", input.getHeight(), input.getWidth());
    }

    return SwingFXUtils.toFXImage(input, null);
  }
}
