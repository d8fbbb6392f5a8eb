// Stand-in for Xuggler's media reader, doing the work through javacv/FFmpeg.
package com.xuggle.mediatool;

import com.xuggle.xuggler.IError;

import java.util.ArrayList;
import java.util.List;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameGrabber;

class MediaReader implements IMediaReader {

    private final FFmpegFrameGrabber grabber;
    private final List<IMediaListener> listeners = new ArrayList<>();
    private boolean open;

    /**
     * The file is opened here and a failure throws at once, while Xuggler's MediaReader opens its
     * container on the first readPacket.
     */
    MediaReader(String url) {
        grabber = new FFmpegFrameGrabber(url);
        try {
            grabber.start();
        } catch (FrameGrabber.Exception e) {
            try {
                grabber.release();
            } catch (FrameGrabber.Exception ignored) {
            }
            throw new IllegalArgumentException("Could not open " + url, e);
        }
        open = true;
    }

    FFmpegFrameGrabber getGrabber() {
        return grabber;
    }

    @Override
    public boolean addListener(IMediaListener listener) {
        return listeners.add(listener);
    }

    @Override
    public IError readPacket() {
        if (!open) {
            return IError.make(IError.Type.ERROR_IO, "The reader is closed.");
        }
        Frame frame;
        try {
            frame = grabber.grab();
        } catch (FrameGrabber.Exception e) {
            close();
            return IError.make(IError.Type.ERROR_IO, "Could not read: " + e.getMessage());
        }
        if (frame == null) {
            close();
            return IError.make(IError.Type.ERROR_EOF, "End of file.");
        }
        try {
            for (IMediaListener listener : listeners) {
                listener.onFrame(frame);
            }
        } catch (RuntimeException e) {
            // A listener that fails, such as a writer, must not leave the file open.
            try {
                close();
            } catch (RuntimeException again) {
                e.addSuppressed(again);
            }
            throw e;
        }
        return null;
    }

    /**
     * Closes the listeners, then the file. Closing again does nothing.
     */
    @Override
    public void close() {
        if (!open) {
            return;
        }
        open = false;
        try {
            // The listeners close first, while the frames they were given are still valid.
            for (IMediaListener listener : listeners) {
                listener.onClose();
            }
        } finally {
            try {
                grabber.stop();
                grabber.release();
            } catch (FrameGrabber.Exception e) {
                throw new RuntimeException("Could not close the reader.", e);
            }
        }
    }
}
