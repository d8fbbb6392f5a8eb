// Stand-in for Xuggler's IAudioSamples, doing the work through javacv/FFmpeg.
package com.xuggle.xuggler;

import org.bytedeco.javacv.Frame;

/**
 * Decoded audio: 16-bit interleaved samples with their rate, channels and timestamp, as a javacv
 * Frame of its own.
 */
public class IAudioSamples {

    private Frame frame;

    private IAudioSamples() {
    }

    /**
     * The size is only a hint: the samples take a whole decoded frame, however many samples it has.
     */
    public static IAudioSamples make(long numSamples, long numChannels) {
        return new IAudioSamples();
    }

    public boolean isComplete() {
        return frame != null;
    }

    /**
     * The decoded samples, for the writer; null until a coder has decoded into this object.
     */
    public Frame getFrame() {
        return frame;
    }

    void setFrame(Frame frame) {
        delete();
        this.frame = frame;
    }

    /**
     * Frees the native copy of the samples.
     */
    public void delete() {
        if (frame != null) {
            frame.close();
            frame = null;
        }
    }
}
