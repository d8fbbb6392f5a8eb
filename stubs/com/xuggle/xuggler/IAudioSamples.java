// Stand-in for Xuggler's IAudioSamples, doing the work through javacv/FFmpeg.
package com.xuggle.xuggler;

/**
 * Decoded audio: 16-bit interleaved samples with their rate and channels.
 */
public class IAudioSamples extends IMediaData {

    private IAudioSamples() {
    }

    /**
     * The size is only a hint: the samples take a whole decoded frame, however many samples it has.
     */
    public static IAudioSamples make(long numSamples, long numChannels) {
        return new IAudioSamples();
    }
}
