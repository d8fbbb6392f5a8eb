// Stand-in for Xuggler's IStream, doing the work through javacv/FFmpeg.
package com.xuggle.xuggler;

/**
 * A stream of a container, known by its media type (an FFmpeg AVMEDIA_TYPE_* value).
 */
public class IStream {

    private final IStreamCoder coder;

    IStream(IContainer container, int mediaType) {
        this.coder = new IStreamCoder(container, mediaType);
    }

    public IStreamCoder getStreamCoder() {
        return coder;
    }
}
