package com.renranor.ivy.audio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renranor.ivy.FxTestSupport;
import com.renranor.ivy.TestAudio;
import com.renranor.ivy.audio.AudioSegment.AudioSegmentType;
import com.renranor.ivy.model.AppContext;

import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.concurrent.Worker;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * Runs the speech analysis through AudioAnalysisService, as the ANALYZE page does, on a made
 * recording of silences and tone bursts, and checks the segments it finds. An .m4a of the same
 * recording goes through ConversionCapableAudioInput's conversion first.
 */
class AudioAnalysisTest {

    private static final double TOLERANCE_MS = 500;

    @TempDir
    Path dir;

    /**
     * Held by the test, as the page's controller holds its own: a Service is bound to its task
     * through weak listeners, so one referenced only from a lambda can be collected mid-run and
     * never report its result.
     */
    private AudioAnalysisService analyzer;

    @BeforeAll
    static void startToolkit() {
        FxTestSupport.startToolkit();
    }

    @ParameterizedTest(name = "{0} Hz, {1} channel(s), .{2}")
    @CsvSource({ "16000, 1, wav", "44100, 2, wav", "44100, 2, m4a" })
    void findsSpeechBetweenSilences(float sampleRate, int channels, String type) throws Exception {
        File wav = TestAudio.speechWav(dir.resolve("rec-" + channels + "ch.wav").toFile(), sampleRate, channels);
        File input = type.equals("wav") ? wav : dir.resolve("rec.m4a").toFile();
        if (input != wav) AudioUtil.convertToM4a(wav, input);

        CompletableFuture<ProcessedAudio> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            analyzer = new AudioAnalysisService();
            analyzer.setInputFile(input);
            analyzer.setAppContext(new AppContext(null));
            analyzer.stateProperty().addListener((obs, old, state) -> {
                if (state == Worker.State.SUCCEEDED) {
                    result.complete(analyzer.getValue());
                } else if (state == Worker.State.FAILED || state == Worker.State.CANCELLED) {
                    result.completeExceptionally(new AssertionError("analysis " + state, analyzer.getException()));
                }
            });
            analyzer.start();
        });
        ProcessedAudio processed = result.get(120, TimeUnit.SECONDS);
        List<AudioSegment> segments = processed.getSegments();

        AudioSegmentType[] kinds = { AudioSegmentType.OTHER, AudioSegmentType.SPEECH, AudioSegmentType.OTHER,
                AudioSegmentType.SPEECH, AudioSegmentType.OTHER };
        assertEquals(kinds.length, segments.size(), "segments: " + segments);
        double start = 0;
        for (int i = 0; i < kinds.length; i++) {
            AudioSegment segment = segments.get(i);
            double end = start + TestAudio.SPANS[i] * 1000;
            assertEquals(kinds[i], segment.getType(), "kind of segment " + i + " in " + segments);
            assertTrue(Math.abs(segment.getStart().toMillis() - start) <= TOLERANCE_MS, "start of segment " + i + " in " + segments);
            assertTrue(Math.abs(segment.getEnd().toMillis() - end) <= TOLERANCE_MS, "end of segment " + i + " in " + segments);
            start = end;
        }

        // every 0.1 s bin of the signal shape holds its entry, and an equal segment is the same key
        double[] shape = processed.getSignalShape().getShape(0.1);
        assertTrue(Arrays.stream(shape).noneMatch(Double::isNaN), Arrays.toString(shape));
        AudioSegment first = segments.get(0);
        assertEquals(1, new HashSet<>(List.of(first, new AudioSegment(first.getType(), first.getStart(), first.getEnd()))).size());
    }
}
