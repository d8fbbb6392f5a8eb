// Stand-in for Xuggler's IVideoPicture, doing the work through javacv/FFmpeg.
package com.xuggle.xuggler;

import org.bytedeco.javacv.Frame;

/**
 * A decoded picture in the pixel format the grabber delivers (BGR24), with its timestamp, as a
 * javacv Frame of its own. A writer scales it to its stream's size if the sizes differ.
 */
public class IVideoPicture {

    private final int pixelType;
    private final int width;
    private final int height;
    private Frame frame;

    private IVideoPicture(int pixelType, int width, int height) {
        this.pixelType = pixelType;
        this.width = width;
        this.height = height;
    }

    /**
     * @param pixelType an FFmpeg AV_PIX_FMT_* value, as IStreamCoder.getPixelType gives
     */
    public static IVideoPicture make(int pixelType, int width, int height) {
        return new IVideoPicture(pixelType, width, height);
    }

    public int getPixelType() {
        return pixelType;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public boolean isComplete() {
        return frame != null;
    }

    /**
     * The decoded picture, for the writer; null until a coder has decoded into this object.
     */
    public Frame getFrame() {
        return frame;
    }

    void setFrame(Frame frame) {
        delete();
        this.frame = frame;
    }

    /**
     * Frees the native copy of the picture.
     */
    public void delete() {
        if (frame != null) {
            frame.close();
            frame = null;
        }
    }
}
