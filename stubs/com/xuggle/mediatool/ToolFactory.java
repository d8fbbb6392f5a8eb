// Stand-in for Xuggler's ToolFactory, doing the work through javacv/FFmpeg.
package com.xuggle.mediatool;

import static org.bytedeco.ffmpeg.global.avutil.AV_LOG_ERROR;
import static org.bytedeco.ffmpeg.global.avutil.av_log_set_level;

public class ToolFactory {

    static {
        // FFmpeg would print each file's streams and the encoders' notes on stderr.
        av_log_set_level(AV_LOG_ERROR);
    }

    private ToolFactory() {
    }

    /**
     * @throws IllegalArgumentException if the file cannot be opened
     */
    public static IMediaReader makeReader(String url) {
        return new MediaReader(url);
    }

    /**
     * A writer with no streams yet; add them before encoding.
     */
    public static IMediaWriter makeWriter(String url) {
        return new MediaWriter(url);
    }

    /**
     * A writer with the reader's audio stream, and its video stream too when the output format has
     * video. Add it to the reader as a listener to write what the reader decodes.
     *
     * @throws IllegalArgumentException if the reader has nothing the output format can take
     */
    public static IMediaWriter makeWriter(String url, IMediaReader reader) {
        MediaWriter writer = new MediaWriter(url);
        writer.copyStreams(((MediaReader) reader).getGrabber());
        return writer;
    }
}
