package com.renranor.ivy.audio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renranor.ivy.FxTestSupport;
import com.renranor.ivy.TestAudio;
import com.renranor.ivy.model.AppContext;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.util.Duration;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.jaudiotagger.audio.AudioFileIO;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Writes the clip from a marker at 3.0 s of the made recording through SegmentExportService, as
 * the EXPORT page's Next does, as M4A to 8.0 s and as WAV to 10.0 s, whose end pad runs past the
 * recording's 11 s, with the default 2 s fade; an 8-bit copy of the recording is converted first.
 */
class SegmentExportTest {

    @TempDir
    static Path dir;

    /** Held by the test, as the page holds its own, so it is not collected mid-run. */
    private SegmentExportService exporter;

    private AppContext context;

    @BeforeAll
    static void start() throws Exception {
        // no fade stored in decf, so the default applies
        FxTestSupport.freshState();
        FxTestSupport.startToolkit();
    }

    @Test
    void writesPaddedNormalizedFadedClip() throws Exception {
        // no recording chosen yet: no default output file
        assertNull(FxTestSupport.fx(() -> new AppContext(null).generateDefaultOutputFile()));
        File recording = TestAudio.speechWav(dir.resolve("talk.wav").toFile(), 16000, 1);
        File m4a = export(recording, "clip.m4a", 8);
        File wav = export(recording, "cut.wav", 10);
        assertTrue(FxTestSupport.fx(() -> context.isAudioExportFinished()));
        File recording8 = dir.resolve("talk8.wav").toFile();
        try (AudioInputStream in = AudioSystem.getAudioInputStream(recording)) {
            AudioSystem.write(AudioSystem.getAudioInputStream(new AudioFormat(AudioFormat.Encoding.PCM_UNSIGNED,
                    16000, 8, 1, 1, 16000, false), in), AudioFileFormat.Type.WAVE, recording8);
        }
        File wav8 = export(recording8, "cut8.wav", 10);

        // 8.0 + 2 - (3.0 - 2) seconds, and no temporary file left behind, nor any file left open
        assertEquals(9.0, AudioFileIO.read(m4a).getAudioHeader().getPreciseTrackLength(), 0.1);
        String[] files = dir.toFile().list();
        Arrays.sort(files);
        assertEquals("[clip.m4a, cut.wav, cut8.wav, talk.wav, talk8.wav]", Arrays.toString(files));
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertFalse(fd.getCanonicalPath().startsWith(dir.toRealPath().toString()), fd.getCanonicalPath());
        }
        try (AudioInputStream in = AudioSystem.getAudioInputStream(wav8)) {
            assertEquals(10.0, in.getFrameLength() / in.getFormat().getFrameRate(), 0.1);
        }

        try (AudioInputStream in = AudioSystem.getAudioInputStream(wav)) {
            int rate = (int) in.getFormat().getFrameRate();
            byte[] bytes = in.readAllBytes();
            short[] samples = new short[bytes.length / 2];
            ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
            // 11 - (3.0 - 2) seconds, and the header's length is what the file holds
            assertEquals(10.0, (double) samples.length / rate, 0.1);
            assertEquals(samples.length, in.getFrameLength());
            int peak = peak(samples, 0, samples.length);
            assertEquals(30145, peak, 30145 * 0.01);
            // faded in and out: silent at both ends, and under half the peak in the first and last second
            assertTrue(Math.abs(samples[0]) < peak * 0.01 && Math.abs(samples[samples.length - 1]) < peak * 0.01);
            assertTrue(peak(samples, 0, rate) < peak / 2, "fade in");
            assertTrue(peak(samples, samples.length - rate, samples.length) < peak / 2, "fade out");
        }
    }

    @Test
    void failedExportIsNotFinished() throws Exception {
        assertThrows(ExecutionException.class, () -> export(dir.resolve("none.wav").toFile(), "out.wav", 8));
        assertFalse(FxTestSupport.fx(() -> context.isAudioExportFinished()));
    }

    private File export(File recording, String name, double end) throws Exception {
        File output = dir.resolve(name).toFile();
        CompletableFuture<File> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            context = new AppContext(null);
            context.setSelectedAudioFile(recording);
            context.setOutputFile(output);
            context.startEndpointProperty().set(Duration.seconds(3));
            context.endEndpointProperty().set(Duration.seconds(end));
            exporter = new SegmentExportService();
            exporter.setAppContext(context);
            exporter.setOnSucceeded(e -> result.complete(exporter.getValue()));
            exporter.setOnFailed(e -> result.completeExceptionally(exporter.getException()));
            exporter.start();
        });
        return result.get(60, TimeUnit.SECONDS);
    }

    private static int peak(short[] samples, int from, int to) {
        int peak = 0;
        for (int i = from; i < to; i++) {
            peak = Math.max(peak, Math.abs(samples[i]));
        }
        return peak;
    }
}
