// Stand-in for Xuggler's IStreamCoder, doing the work through javacv/FFmpeg.
package com.xuggle.xuggler;

import static org.bytedeco.ffmpeg.global.avutil.AVMEDIA_TYPE_AUDIO;
import static org.bytedeco.ffmpeg.global.avutil.AVMEDIA_TYPE_VIDEO;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;

/**
 * The decoder of a stream. The container's grabber already decodes as it reads, so decoding here
 * copies the packet's frame, when it is of this coder's media type, into the samples or picture.
 */
public class IStreamCoder {

    private final IContainer container;
    private final int mediaType;

    IStreamCoder(IContainer container, int mediaType) {
        this.container = container;
        this.mediaType = mediaType;
    }

    /**
     * The grabber opened its decoders with the container; this checks that one decodes this
     * stream's media type. The arguments are not used.
     *
     * @return 0 on success, negative if nothing decodes this stream
     */
    public int open(Object options, Object unsetOptions) {
        FFmpegFrameGrabber grabber = container.getGrabber();
        if (grabber == null) {
            return -1;
        }
        if (mediaType == AVMEDIA_TYPE_AUDIO && grabber.hasAudio()) {
            return 0;
        }
        if (mediaType == AVMEDIA_TYPE_VIDEO && grabber.hasVideo()) {
            return 0;
        }
        return -1;
    }

    public int getChannels() {
        FFmpegFrameGrabber grabber = container.getGrabber();
        return grabber == null ? 0 : grabber.getAudioChannels();
    }

    public int getSampleRate() {
        FFmpegFrameGrabber grabber = container.getGrabber();
        return grabber == null ? 0 : grabber.getSampleRate();
    }

    /**
     * @return the FFmpeg AV_PIX_FMT_* value of the decoded pictures
     */
    public int getPixelType() {
        FFmpegFrameGrabber grabber = container.getGrabber();
        return grabber == null ? -1 : grabber.getPixelFormat();
    }

    /**
     * Decodes the packet's audio into the samples. The samples take the whole packet, so the offset
     * is not used.
     *
     * @return the size of the packet, all of it consumed, or negative if the packet holds no audio,
     * when the samples are left incomplete
     */
    public int decodeAudio(IAudioSamples samples, IPacket packet, int offset) {
        Frame frame = packet.getFrame();
        if (mediaType != AVMEDIA_TYPE_AUDIO || frame == null || frame.samples == null) {
            samples.setFrame(null);
            return -1;
        }
        samples.setFrame(frame.clone());
        return packet.getSize();
    }

    /**
     * Decodes the packet's picture. The picture takes the whole packet, so the offset is not used.
     *
     * @return 0 on success, negative if the packet holds no picture, when the picture is left
     * incomplete
     */
    public int decodeVideo(IVideoPicture picture, IPacket packet, int offset) {
        Frame frame = packet.getFrame();
        if (mediaType != AVMEDIA_TYPE_VIDEO || frame == null || frame.image == null) {
            picture.setFrame(null);
            return -1;
        }
        picture.setFrame(frame.clone());
        return 0;
    }

    /**
     * The decoders close with their container.
     */
    public int close() {
        return 0;
    }
}
