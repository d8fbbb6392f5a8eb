/*
 * Builds a still-image video and merges it with audio using Xuggler. convertToVideo draws one
 * image centred on a 480x360 frame and encodes that same frame repeatedly for the given duration;
 * muxAudioAndVideo then reads the first stream of that video file and of an audio file, decodes
 * both, and re-encodes them into one output with video on stream index 0 and audio on index 1. The
 * audio packets drive the merge loop, so the output ends when the audio does.
 */
package com.renranor.ivy.video;

import com.renranor.commons.logging.LogContext;
import com.xuggle.mediatool.IMediaWriter;
import com.xuggle.mediatool.ToolFactory;
import com.xuggle.xuggler.IAudioSamples;
import com.xuggle.xuggler.IContainer;
import com.xuggle.xuggler.IPacket;
import com.xuggle.xuggler.IStream;
import com.xuggle.xuggler.IStreamCoder;
import com.xuggle.xuggler.IVideoPicture;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.TimeUnit;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.Image;
import javafx.util.Duration;

public class VideoUtil {

    static final int videoStreamIndex = 0;
    static final int videoStreamId = 0;
    static final int width = 480;
    final static int height = 360;

    static final int audioStreamIndex = 1;
    static final int audioStreamId = 0;
    static final int channelCount = 1;

    public static void convertToVideo(Image inputImage, Duration duration, int framerate, File outputFile) {

        LogContext.fine("Video file will be written to %s", outputFile.getName());

        // Truncated toward zero: 10.5 seconds at 24 frames per second gives 252 frames.
        final int numFrames = (int) (duration.toSeconds() * framerate);
        // Integer division: at 24 fps each frame lasts 41666666 ns, so frame 24 is stamped at
        // 999999984 ns.
        final long nanosPerFrame = 1000000000L / framerate;

        IMediaWriter writer = ToolFactory.makeWriter(outputFile.getAbsolutePath());
        writer.addVideoStream(videoStreamIndex, videoStreamId, width, height);

        // A new image starts all black, so any area the picture does not cover stays black.
        BufferedImage screen = new BufferedImage(width, height,
                BufferedImage.TYPE_3BYTE_BGR);
        BufferedImage img = SwingFXUtils.fromFXImage(inputImage, null);
        // Centres the picture: a 400 pixel wide image starts at x = 40; an image larger than the
        // frame gets negative offsets and is clipped on both sides.
        final int start_x = (width - img.getWidth()) / 2;
        final int start_y = (height - img.getHeight()) / 2;
        screen.getGraphics().drawImage(img, start_x, start_y, null);

        LogContext.fine("%s", screen.toString());

        for (int index = 0; index < numFrames; index++) {
            // Every frame reuses the same image and only its timestamp changes.
            writer.encodeVideo(videoStreamIndex, screen, index * nanosPerFrame, TimeUnit.NANOSECONDS);
        }

        writer.close();

    }

    public static void muxAudioAndVideo(final File infile,
            final File muxFile, final File outfile) {

        IMediaWriter writer = ToolFactory.makeWriter(outfile.getAbsolutePath());
        IContainer infileContainer = IContainer.make();
        IContainer muxFileContainer = IContainer.make();

        if (infileContainer.open(infile.getAbsolutePath(),
                IContainer.Type.READ, null) < 0) {
            throw new IllegalArgumentException("Cant find "
                    + infile.getAbsolutePath());
        }

        if (muxFileContainer.open(muxFile.getAbsolutePath(),
                IContainer.Type.READ, null) < 0) {
            throw new IllegalArgumentException("problem with audio stream");
        }

        IStreamCoder videoCoder, audioCoder;
        // Only stream 0 of each input is used, so each file is expected to hold its video or audio
        // there.
        IStream videoStream = infileContainer.getStream(0);
        videoCoder = videoStream.getStreamCoder();
        if (videoCoder.open(null, null) < 0) {
            throw new RuntimeException("Cant open video coder");
        }

        IStream audioStream = muxFileContainer.getStream(0);
        audioCoder = audioStream.getStreamCoder();
        if (audioCoder.open(null, null) < 0) {
            throw new RuntimeException("Cant open audio coder");
        }

        IPacket videoPacket = IPacket.make();
        IPacket audioPacket = IPacket.make();

        writer.addAudioStream(audioStreamIndex, audioStreamId,
                audioCoder.getChannels(), audioCoder.getSampleRate());
        writer.addVideoStream(videoStreamIndex, videoStreamId, width, height);

        // One video packet is read per audio packet; video packets left after the audio ends are
        // not read.
        while (muxFileContainer.readNextPacket(audioPacket) >= 0) {
            // once the video has no more frames, only audio is written
            boolean videoRead = infileContainer.readNextPacket(videoPacket) >= 0;

            // create a new set of audio samples
            IAudioSamples samples = IAudioSamples.make(512,
                    audioCoder.getChannels());

            // decode the raw audio bytes into the samples, until the whole packet is consumed:
            // a packet may hold more than the samples take at once
            int offset = 0;
            while (offset < audioPacket.getSize()) {
                int decoded = audioCoder.decodeAudio(samples, audioPacket, offset);
                // Stops on a decoder error or when nothing more is consumed, which also prevents
                // an endless loop.
                if (decoded <= 0) {
                    break;
                }
                offset += decoded;

                // Samples are written only once the buffer holds a complete set.
                if (samples.isComplete()) {
                    // encode the audio to the stream
                    writer.encodeAudio(audioStreamIndex, samples);
                }
            }
            samples.delete();

            // decode into an IVideoPicture
            IVideoPicture pict = IVideoPicture.make(videoCoder.getPixelType(),
                    width, height);

            if (videoRead) {
                videoCoder.decodeVideo(pict, videoPacket, 0);
            }

            // Stays incomplete when no video packet was read or the decoder needs more data, so
            // nothing is written for it.
            if (pict.isComplete()) {
                // encode the image to stream #0
                writer.encodeVideo(videoStreamIndex, pict);
                pict.delete();
            }
        }

        // close the streams and gracefully clean up
        audioCoder.close();
        videoCoder.close();
        muxFileContainer.close();
        infileContainer.close();
        // Closing the writer last, after all encoding, finishes the output file.
        writer.close();
    }
}
