// Stand-in for Xuggler's IPacket, doing the work through javacv/FFmpeg.
package com.xuggle.xuggler;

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

    Frame getFrame() {
        return frame;
    }

    void setFrame(Frame frame) {
        this.frame = frame;
    }
}
