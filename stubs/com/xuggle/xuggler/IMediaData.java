// Stand-in for Xuggler's IMediaData, doing the work through javacv/FFmpeg.
package com.xuggle.xuggler;

import org.bytedeco.javacv.Frame;

/**
 * Decoded media held as a javacv Frame of its own, with its timestamp.
 */
public abstract class IMediaData {

    private Frame frame;

    public boolean isComplete() {
        return frame != null;
    }

    /**
     * The decoded data, for the writer; null until a coder has decoded into this object.
     */
    public Frame getFrame() {
        return frame;
    }

    void setFrame(Frame frame) {
        delete();
        this.frame = frame;
    }

    /**
     * Frees the native copy of the data.
     */
    public void delete() {
        if (frame != null) {
            frame.close();
            frame = null;
        }
    }
}
