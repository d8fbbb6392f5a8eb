// Stand-in for Xuggler's IMediaWriter, doing the work through javacv/FFmpeg.
package com.xuggle.mediatool;

import com.xuggle.xuggler.IAudioSamples;
import com.xuggle.xuggler.IVideoPicture;

import java.awt.image.BufferedImage;
import java.util.concurrent.TimeUnit;

/**
 * Writes the format the file name implies: .wav as 16-bit PCM, .m4a as AAC, .mp4 as H.264 (MPEG-4
 * part 2 where FFmpeg has no H.264 encoder) and AAC.
 */
public interface IMediaWriter extends IMediaListener {

    /**
     * @return the index given
     */
    int addAudioStream(int streamIndex, int streamId, int channelCount, int sampleRate);

    /**
     * @return the index given
     */
    int addVideoStream(int streamIndex, int streamId, int width, int height);

    void encodeAudio(int streamIndex, IAudioSamples samples);

    void encodeVideo(int streamIndex, IVideoPicture picture);

    void encodeVideo(int streamIndex, BufferedImage image, long timeStamp, TimeUnit timeUnit);

    void close();
}
