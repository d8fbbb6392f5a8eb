// Stand-in for Xuggler's media writer, doing the work through javacv/FFmpeg.
package com.xuggle.mediatool;

import static org.bytedeco.ffmpeg.global.avcodec.AV_CODEC_ID_AAC;
import static org.bytedeco.ffmpeg.global.avcodec.AV_CODEC_ID_H264;
import static org.bytedeco.ffmpeg.global.avcodec.AV_CODEC_ID_MPEG4;
import static org.bytedeco.ffmpeg.global.avcodec.AV_CODEC_ID_NONE;
import static org.bytedeco.ffmpeg.global.avcodec.avcodec_find_encoder;
import static org.bytedeco.ffmpeg.global.avformat.av_guess_format;
import static org.bytedeco.ffmpeg.global.avutil.AV_PIX_FMT_NONE;

import com.xuggle.xuggler.IAudioSamples;
import com.xuggle.xuggler.IMediaData;
import com.xuggle.xuggler.IVideoPicture;

import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.bytedeco.ffmpeg.avcodec.AVCodec;
import org.bytedeco.ffmpeg.avformat.AVOutputFormat;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameRecorder;
import org.bytedeco.javacv.Java2DFrameConverter;

/**
 * The recorder can only start once it knows all its streams and the video frame rate. Frames that
 * come before that are kept, and written when it starts. A writer not made from a reader takes its
 * frame rate from the timestamps of its first two pictures.
 */
class MediaWriter implements IMediaWriter {

    private static final double DEFAULT_FRAME_RATE = 25;
    private static final int VIDEO_BITRATE = 1000000;
    private static final int AUDIO_BITRATE_PER_CHANNEL = 64000;
    private static final int AAC_FRAME_SIZE = 1024;

    private final String url;
    private int audioIndex = -1;
    private int channels;
    private int sampleRate;
    private int videoIndex = -1;
    private int width;
    private int height;
    private double frameRate;
    private long firstTimestamp = -1;
    private long lastFrameNumber = -1;
    private long samplesWritten;
    private final List<Frame> pending = new ArrayList<>();
    private final Java2DFrameConverter converter = new Java2DFrameConverter();
    private FFmpegFrameRecorder recorder;
    private boolean closed;

    MediaWriter(String url) {
        this.url = url;
    }

    /**
     * Takes the grabber's audio stream, and its video stream when the output format has video.
     *
     * @throws IllegalArgumentException if that leaves no stream
     */
    void copyStreams(FFmpegFrameGrabber grabber) {
        if (grabber.hasAudio()) {
            addAudioStream(0, 0, grabber.getAudioChannels(), grabber.getSampleRate());
        }
        AVOutputFormat format = av_guess_format(null, url, null);
        boolean formatHasVideo = format != null && !format.isNull()
                && format.video_codec() != AV_CODEC_ID_NONE;
        if (grabber.hasVideo() && formatHasVideo) {
            addVideoStream(1, 0, grabber.getImageWidth(), grabber.getImageHeight());
            frameRate = grabber.getFrameRate();
        }
        if (audioIndex < 0 && videoIndex < 0) {
            throw new IllegalArgumentException("Nothing in the input can be written to " + url);
        }
    }

    @Override
    public int addAudioStream(int streamIndex, int streamId, int channelCount, int sampleRate) {
        checkNotStarted();
        this.audioIndex = streamIndex;
        this.channels = channelCount;
        this.sampleRate = sampleRate;
        return streamIndex;
    }

    @Override
    public int addVideoStream(int streamIndex, int streamId, int width, int height) {
        checkNotStarted();
        this.videoIndex = streamIndex;
        this.width = width;
        this.height = height;
        return streamIndex;
    }

    @Override
    public void encodeAudio(int streamIndex, IAudioSamples samples) {
        checkStream(streamIndex, audioIndex, "audio");
        encode(samples);
    }

    @Override
    public void encodeVideo(int streamIndex, IVideoPicture picture) {
        checkStream(streamIndex, videoIndex, "video");
        encode(picture);
    }

    @Override
    public void encodeVideo(int streamIndex, BufferedImage image, long timeStamp,
            TimeUnit timeUnit) {
        checkStream(streamIndex, videoIndex, "video");
        Frame frame = converter.convert(image);
        frame.timestamp = timeUnit.toMicros(timeStamp);
        write(frame);
    }

    @Override
    public void onFrame(Frame frame) {
        if ((frame.image != null && videoIndex >= 0)
                || (frame.samples != null && audioIndex >= 0)) {
            write(frame);
        }
    }

    @Override
    public void onClose() {
        close();
    }

    private static void checkStream(int streamIndex, int index, String kind) {
        if (streamIndex != index) {
            throw new IllegalArgumentException("No " + kind + " stream " + streamIndex);
        }
    }

    private void encode(IMediaData data) {
        if (data.isComplete()) {
            write(data.getFrame());
        }
    }

    private void write(Frame frame) {
        if (closed) {
            throw new IllegalStateException("The writer is closed.");
        }
        if (recorder != null) {
            record(frame);
            return;
        }
        if (frame.image != null && frameRate <= 0) {
            if (firstTimestamp < 0) {
                firstTimestamp = frame.timestamp;
            } else if (frame.timestamp > firstTimestamp) {
                double rate = 1000000.0 / (frame.timestamp - firstTimestamp);
                // 41666 us apart is 24 frames a second, not 24.0004.
                frameRate = Math.abs(rate - Math.round(rate)) < 0.01 ? Math.round(rate) : rate;
            }
        }
        pending.add(frame.clone());
        if (videoIndex < 0 || frameRate > 0) {
            start();
        }
    }

    private void start() {
        if (videoIndex >= 0 && frameRate <= 0) {
            frameRate = DEFAULT_FRAME_RATE;
        }
        FFmpegFrameRecorder started = new FFmpegFrameRecorder(url,
                videoIndex >= 0 ? width : 0, videoIndex >= 0 ? height : 0,
                audioIndex >= 0 ? channels : 0);
        if (videoIndex >= 0) {
            AVCodec h264 = avcodec_find_encoder(AV_CODEC_ID_H264);
            boolean hasH264 = h264 != null && !h264.isNull();
            started.setVideoCodec(hasH264 ? AV_CODEC_ID_H264 : AV_CODEC_ID_MPEG4);
            started.setFrameRate(frameRate);
            started.setVideoBitrate(VIDEO_BITRATE);
        }
        if (audioIndex >= 0) {
            started.setSampleRate(sampleRate);
            started.setAudioBitrate(AUDIO_BITRATE_PER_CHANNEL * channels);
        }
        try {
            started.start();
        } catch (FrameRecorder.Exception e) {
            throw new RuntimeException("Could not start writing " + url, e);
        }
        recorder = started;
        for (Frame frame : pending) {
            record(frame);
            frame.close();
        }
        pending.clear();
    }

    private void record(Frame frame) {
        try {
            if (frame.image != null) {
                long frameNumber = Math.round(frame.timestamp * frameRate / 1000000.0);
                // A picture whose timestamp falls on a frame already written is dropped.
                if (frameNumber <= lastFrameNumber) {
                    return;
                }
                lastFrameNumber = frameNumber;
                recorder.setFrameNumber((int) frameNumber);
                recorder.record(frame, AV_PIX_FMT_NONE);
            } else if (frame.samples != null) {
                int remaining = frame.samples[0].remaining();
                // Planar samples have a buffer for each channel, interleaved ones share one.
                samplesWritten += frame.samples.length > 1
                        ? remaining : remaining / frame.audioChannels;
                recorder.recordSamples(frame.sampleRate, frame.audioChannels, frame.samples);
            }
        } catch (FrameRecorder.Exception e) {
            throw new RuntimeException("Could not write to " + url, e);
        }
    }

    /**
     * When FFmpegFrameRecorder flushes the AAC encoder it takes one packet, and the encoder still
     * holds the last frame, so the end of the audio would be lost. Silence up to the end of the
     * last frame and one sample more puts only silence in the frame lost: the audio is kept whole,
     * ending on a whole 1024-sample frame.
     */
    private void padAacEnd() throws FrameRecorder.Exception {
        if (audioIndex < 0 || samplesWritten == 0
                || recorder.getAudioCodec() != AV_CODEC_ID_AAC) {
            return;
        }
        int padding = (int) ((AAC_FRAME_SIZE - samplesWritten % AAC_FRAME_SIZE) % AAC_FRAME_SIZE)
                + 1;
        // A direct buffer: the recorder would copy an array into the memory of the samples it had
        // last, which may be freed by now.
        ByteBuffer silence = ByteBuffer.allocateDirect(padding * channels * 2)
                .order(ByteOrder.nativeOrder());
        recorder.recordSamples(sampleRate, channels, silence.asShortBuffer());
    }

    private void checkNotStarted() {
        if (recorder != null || closed) {
            throw new IllegalStateException("Streams must be added before the first frame.");
        }
    }

    /**
     * Writes what is left and the file's trailer. Closing again does nothing.
     */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        try {
            if (recorder == null && (audioIndex >= 0 || videoIndex >= 0)) {
                start();
            }
            if (recorder != null) {
                padAacEnd();
                recorder.stop();
                recorder.release();
            }
        } catch (FrameRecorder.Exception e) {
            throw new RuntimeException("Could not finish writing " + url, e);
        } finally {
            closed = true;
            converter.close();
            for (Frame frame : pending) {
                frame.close();
            }
            pending.clear();
        }
    }
}
