// Stand-in for Xuggler's IMediaReader, doing the work through javacv/FFmpeg.
package com.xuggle.mediatool;

import com.xuggle.xuggler.IError;

/**
 * Reads a media file and hands each decoded frame to its listeners.
 */
public interface IMediaReader {

    boolean addListener(IMediaListener listener);

    /**
     * Decodes the next frame and hands it to the listeners.
     *
     * @return null while frames remain; at the end of the input or on a read error the reader
     * closes itself and its listeners, and returns why it stopped
     */
    IError readPacket();

    void close();
}
