// Stand-in for Xuggler's IPacket, doing the work through javacv/FFmpeg.
package com.xuggle.xuggler;

import java.nio.Buffer;

import org.bytedeco.javacv.Frame;

/**
 * What IContainer.readNextPacket read. FFmpegFrameGrabber decodes while it reads, so the packet
 * holds the decoded frame, which the stream coder then hands on to samples or a picture. The frame
 * belongs to the container and is overwritten by its next read.
 */
public class IPacket {

    private Frame frame;

    private IPacket() {
    }

    public static IPacket make() {
        return new IPacket();
    }

    /**
     * @return how many decoded values the packet holds, 0 when it is empty
     */
    public int getSize() {
        int size = 0;
        if (frame != null) {
            for (Buffer data : frame.samples != null ? frame.samples : frame.image) {
                size += data.limit();
            }
        }
        return size;
    }

    Frame getFrame() {
        return frame;
    }

    void setFrame(Frame frame) {
        this.frame = frame;
    }
}
