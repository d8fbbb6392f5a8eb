/*
 * Drives VideoCreatorService end to end. It builds a 6.5 s M4A clip from a synthetic recording and
 * a square picture scaled by ImageUtils, then fills the shared app context on the FX thread. It
 * restarts the service there and blocks on a latch that the service's listener releases. Finally
 * it opens the resulting MP4 with FFmpeg to check its streams and length.
 */
package com.renranor.ivy.video;

import static com.renranor.ivy.FxTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.renranor.ivy.TestAudio;
import com.renranor.ivy.audio.AudioUtil;
import com.renranor.ivy.util.ImageUtils;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.concurrent.Worker;
import javafx.scene.image.Image;
import javafx.util.Duration;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The FINISH page's video: VideoCreatorService makes OUTPUT.mp4 from the selected picture and the
 * exported clip, with one video and one audio stream, as long as the clip.
 */
class VideoCreationTest {

    @Test
    void makesVideoFromClipAndImage(@TempDir Path dir) throws Exception {
        freshState();
        startApp();
        // the recording, and a 6.5 s clip of it exported as M4A
        File recording = TestAudio.speechWav(dir.resolve("talk.wav").toFile(), 44100, 1);
        File clipWav = dir.resolve("clip.wav").toFile();
        try (AudioInputStream in = AudioSystem.getAudioInputStream(recording)) {
            // The frame-count limit cuts the stream at 6.5 * 44100 = 286650 frames, so clip.wav
            // holds the first 6.5 s of the 44.1 kHz mono recording.
            AudioSystem.write(new AudioInputStream(in, in.getFormat(), (long) (6.5 * 44100)),
                    AudioFileFormat.Type.WAVE, clipWav);
        }
        File clip = dir.resolve("talk-out.m4a").toFile();
        AudioUtil.convertToM4a(clipWav, clip);
        // a square picture, scaled to the video's height as the IMAGE page does
        BufferedImage picture = new BufferedImage(900, 900, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = picture.createGraphics();
        g.setColor(Color.ORANGE);
        g.fillRect(100, 100, 700, 700);
        g.dispose();
        File png = dir.resolve("picture.png").toFile();
        ImageIO.write(picture, "png", png);
        Image image = ImageUtils.convertImage(png);
        // The 900x900 picture comes back 360 pixels high from convertImage, the size the service
        // is then given.
        assertEquals(360, image.getHeight());

        VideoCreatorService service = new VideoCreatorService();
        CountDownLatch completed = new CountDownLatch(1);
        // Every context write and the service start happen inside fx, so the service reads its
        // inputs from the same thread that set them.
        fx(() -> {
            context().setSelectedAudioFile(recording);
            // the analysis hands on the WAV it read
            context().setConvertedAudioFile(recording);
            context().setOutputFile(clip);
            // These endpoints span 5 s, yet the length check below expects the clip's 6.5 s, so
            // the video's length follows the exported clip and not the endpoints.
            context().startEndpointProperty().set(Duration.seconds(1.0));
            context().endEndpointProperty().set(Duration.seconds(6.0));
            context().selectedImageProperty().set(image);
            service.setAppContext(context());
            // The service signals completion only through this listener, which releases the latch
            // awaited below for up to 120 s.
            service.setListener(completed::countDown);
            service.restart();
            return null;
        });
        assertTrue(completed.await(120, TimeUnit.SECONDS), "the video was not made");
        // The listener firing does not by itself show the Worker state as SUCCEEDED, so that state
        // is polled for separately.
        waitUntil(() -> service.getState() == Worker.State.SUCCEEDED, 10);

        // The expected output sits beside the clip under the clip's base name, talk-out, with an
        // .mp4 extension.
        File video = dir.resolve("talk-out.mp4").toFile();
        assertEquals(video, fx(() -> context().getVideoOutputFile()));
        try (FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(video)) {
            grabber.start();
            // Exactly two streams: the check fails if the file gains any stream beyond the one
            // video and one audio.
            assertEquals(2, grabber.getFormatContext().nb_streams());
            assertTrue(grabber.hasVideo() && grabber.hasAudio());
            // getLengthInTime is in microseconds, so dividing by 1e6 gives seconds, and the 0.5 s
            // tolerance allows for encoder padding around the 6.5 s clip.
            assertEquals(6.5, grabber.getLengthInTime() / 1e6, 0.5);
        }
    }
}
