// Stand-in for Xuggler's IVideoPicture, doing the work through javacv/FFmpeg.
package com.xuggle.xuggler;

/**
 * A decoded picture in the pixel format the grabber delivers (BGR24). A writer scales it to its
 * stream's size if the sizes differ.
 */
public class IVideoPicture extends IMediaData {

    private IVideoPicture() {
    }

    /**
     * The picture takes a whole decoded frame, whatever its format and size.
     *
     * @param pixelType an FFmpeg AV_PIX_FMT_* value, as IStreamCoder.getPixelType gives
     */
    public static IVideoPicture make(int pixelType, int width, int height) {
        return new IVideoPicture();
    }
}
