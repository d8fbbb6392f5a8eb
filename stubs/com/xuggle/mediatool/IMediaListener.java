// Stand-in for Xuggler's IMediaListener, doing the work through javacv/FFmpeg.
package com.xuggle.mediatool;

import org.bytedeco.javacv.Frame;

/**
 * Told of each frame an IMediaReader decodes, and of the reader's closing.
 */
public interface IMediaListener {

    /**
     * A decoded audio or video frame. The reader reuses the frame after this returns.
     */
    void onFrame(Frame frame);

    void onClose();
}
