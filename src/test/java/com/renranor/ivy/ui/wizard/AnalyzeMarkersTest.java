package com.renranor.ivy.ui.wizard;

import static com.renranor.ivy.FxTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.renranor.ivy.TestAudio;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Path;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.chart.NumberAxis;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.shape.CubicCurveTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.text.Text;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The ANALYZE page's start and end markers, nudged with the keys a user presses on the focused
 * marker, and AppContext's clamp on the endpoints they set; and the timeline they sit on, with the
 * signal shape of a silent recording.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AnalyzeMarkersTest {

    @TempDir
    static Path dir;

    @BeforeAll
    static void start() throws Exception {
        startApp();
    }

    @Test
    @Order(1)
    void keysNudgeTheFocusedMarkerWithinTheClamp() throws Exception {
        analyze(TestAudio.speechWav(dir.resolve("talk.wav").toFile(), 16000, 1));

        // the timeline's rows are laid out for the recording, not for the empty page before it
        waitUntil(() -> ((NumberAxis) root().lookup("#timeline").lookup(".axis")).getUpperBound() > 0, 5);

        // synced to the segments: the start on the first one's start, the end on the last one's end
        // less the clamp's 1 ms
        double total = fx(() -> context().totalDurationProperty().get().toMillis());
        assertEquals(11000, total, 500);
        expect(0, total - 1);
        assertTrue(fx(() -> focused().getStyleClass().contains("start-marker")), "start marker focused");

        press(KeyCode.RIGHT, false);
        expect(250, total - 1);
        press(KeyCode.RIGHT, true);
        expect(1250, total - 1);
        press(KeyCode.UP, false);
        expect(3750, total - 1);
        press(KeyCode.DOWN, false);
        expect(1250, total - 1);
        // past the end of the recording: pulled back to 2 ms before it
        press(KeyCode.UP, true);
        expect(total - 2, total - 1);
        press(KeyCode.DOWN, true);
        expect(total - 10002, total - 1);
        // before zero: held at zero, and the start label follows
        press(KeyCode.DOWN, true);
        expect(0, total - 1);
        waitUntil(() -> ((Text) root().lookup("#startTime").lookup(".text")).getText().equals("00:00.000"), 5);

        press(KeyCode.TAB, false);
        assertTrue(fx(() -> focused().getStyleClass().contains("end-marker")), "end marker focused");
        press(KeyCode.DOWN, true);
        expect(0, total - 10001);
        press(KeyCode.LEFT, false);
        expect(0, total - 10251);

        // the start moved past the end takes the end along, 1 ms after it
        press(KeyCode.TAB, false);
        press(KeyCode.RIGHT, true);
        press(KeyCode.RIGHT, true);
        expect(2000, 2001);

        // the end past the end of the recording: pulled back to 1 ms before it
        press(KeyCode.TAB, false);
        press(KeyCode.UP, true);
        expect(2000, total - 1);
    }

    @Test
    @Order(2)
    void silentRecordingDrawsItsSignalOnTheBaseline() throws Exception {
        click(root(), "backButton");
        File silence = dir.resolve("silence.wav").toFile();
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[16000 * 2 * 5]),
                new AudioFormat(16000, 16, 1, true, false), 16000 * 5), AudioFileFormat.Type.WAVE, silence);
        analyze(silence);
        waitUntil(() -> root().lookup("#signalShape").lookup(".signal") != null, 5);
        javafx.scene.shape.Path signal = fx(() -> (javafx.scene.shape.Path) root().lookup("#signalShape").lookup(".signal"));
        double baseline = ((MoveTo) signal.getElements().get(0)).getY();
        assertTrue(signal.getElements().get(1) instanceof CubicCurveTo);
        signal.getElements().stream().filter(e -> e instanceof CubicCurveTo)
                .forEach(e -> assertEquals(baseline, ((CubicCurveTo) e).getY(), "signal point " + e));
    }

    private static Node focused() {
        return root().getScene().getFocusOwner();
    }

    /** Presses and releases the key on the focused node, as the keyboard does. */
    private static void press(KeyCode key, boolean shift) throws Exception {
        fx(() -> {
            Event.fireEvent(focused(), new KeyEvent(KeyEvent.KEY_PRESSED, "", "", key, shift, false, false, false));
            Event.fireEvent(focused(), new KeyEvent(KeyEvent.KEY_RELEASED, "", "", key, shift, false, false, false));
            return null;
        });
    }

    /** Waits for the clamp, which runs on a later pulse, to leave these endpoints in AppContext. */
    private static void expect(double startMs, double endMs) throws Exception {
        try {
            waitUntil(() -> Math.abs(context().startEndpointProperty().get().toMillis() - startMs) < 0.5
                    && Math.abs(context().endEndpointProperty().get().toMillis() - endMs) < 0.5, 5);
        } catch (AssertionError e) {
            fail("expected start " + startMs + " and end " + endMs + ", got "
                    + fx(() -> context().startEndpointProperty().get() + " and " + context().endEndpointProperty().get()));
        }
    }
}
