// Stand-in for Xuggler's IContainer, doing the work through javacv/FFmpeg.
package com.xuggle.xuggler;

import static org.bytedeco.ffmpeg.global.avutil.AV_LOG_ERROR;
import static org.bytedeco.ffmpeg.global.avutil.av_log_set_level;

import org.bytedeco.ffmpeg.avformat.AVFormatContext;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameGrabber;

/**
 * A media file opened for reading. The grabber decodes its first audio and first video stream;
 * each read gives the next decoded frame of either.
 */
public class IContainer {

    public enum Type {
        READ
    }

    static {
        // FFmpeg would print each file's streams on stderr.
        av_log_set_level(AV_LOG_ERROR);
    }

    private FFmpegFrameGrabber grabber;

    private IContainer() {
    }

    public static IContainer make() {
        return new IContainer();
    }

    /**
     * Opens the file and its decoders. The format is probed from the file, so the last argument is
     * not used.
     *
     * @return 0 on success, negative if the file cannot be opened
     */
    public int open(String url, Type type, Object format) {
        if (grabber != null || type != Type.READ) {
            return -1;
        }
        FFmpegFrameGrabber opened = new FFmpegFrameGrabber(url);
        try {
            opened.start();
        } catch (FrameGrabber.Exception e) {
            try {
                opened.release();
            } catch (FrameGrabber.Exception ignored) {
            }
            return -1;
        }
        grabber = opened;
        return 0;
    }

    /**
     * @return the stream, or null if the container is not open or has no such stream
     */
    public IStream getStream(long index) {
        if (grabber == null) {
            return null;
        }
        AVFormatContext context = grabber.getFormatContext();
        if (index < 0 || index >= context.nb_streams()) {
            return null;
        }
        return new IStream(this, context.streams((int) index).codecpar().codec_type());
    }

    /**
     * Reads and decodes the next frame into the packet.
     *
     * @return 0 on success, negative at the end of the file or on an error, when the packet is
     * left empty
     */
    public int readNextPacket(IPacket packet) {
        packet.setFrame(null);
        if (grabber == null) {
            return -1;
        }
        Frame frame;
        try {
            frame = grabber.grab();
        } catch (FrameGrabber.Exception e) {
            return -1;
        }
        if (frame == null) {
            return -1;
        }
        packet.setFrame(frame);
        return 0;
    }

    FFmpegFrameGrabber getGrabber() {
        return grabber;
    }

    public int close() {
        if (grabber == null) {
            return -1;
        }
        try {
            grabber.stop();
            grabber.release();
        } catch (FrameGrabber.Exception e) {
            return -1;
        } finally {
            grabber = null;
        }
        return 0;
    }
}
