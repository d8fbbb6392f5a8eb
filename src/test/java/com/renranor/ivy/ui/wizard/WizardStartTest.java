/*
 * Starts the app through startApp and walks the LOAD page as a user does. It checks the window
 * title and that Back and Next are disabled before any file. It loads a generated speech WAV and
 * checks its duration, the file label and Next being enabled. It then sets and clears the uses
 * property to see the trial gate refuse and then let the wizard on to ANALYZE.
 */
package com.renranor.ivy.ui.wizard;

import static com.renranor.ivy.FxTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.renranor.ivy.TestAudio;
import com.renranor.ivy.util.PropertiesUtil;

import java.io.File;
import java.nio.file.Path;

import javafx.scene.control.Label;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Start, load and the trial gate, through Main as a user starts it. */
class WizardStartTest {

    @TempDir
    static Path dir;

    @BeforeAll
    static void start() throws Exception {
        startApp();
    }

    @Test
    void startLoadAndTrialGate() throws Exception {
        Stage stage = (Stage) fx(() -> root().getScene().getWindow());
        assertEquals("Dio Editor", stage.getTitle());
        waitForPage(LoadController.class);
        // With no file loaded yet, both navigation buttons must be disabled.
        assertTrue(fx(() -> root().lookup("#backButton").isDisabled()));
        assertTrue(fx(() -> root().lookup("#nextButton").isDisabled()));

        File wav = TestAudio.speechWav(dir.resolve("talk.wav").toFile(), 16000, 1);
        load(wav);
        // The media player's total duration for the generated recording must be 11 seconds within
        // 0.1.
        assertEquals(11.0, fx(() -> context().mediaPlayerProperty().get().getTotalDuration().toSeconds()), 0.1);
        assertEquals(wav.getPath(), fx(() -> ((Label) root().lookup("#selectedFile")).getText()));
        assertFalse(fx(() -> root().lookup("#nextButton").isDisabled()));

        // all uses spent: refused, and the wizard stays on LOAD
        PropertiesUtil.store("uses", "5");
        // With uses stored as 5, Next must show the Trial complete window instead of moving on.
        click(root(), "nextButton");
        waitUntil(() -> window("Trial complete") != null, 10);
        assertTrue(text(window("Trial complete")).contains("You have run out of trial uses"));
        // The page is checked as soon as the refusal window appears, so a late page change after
        // it would go unseen.
        assertTrue(currentPage() instanceof LoadController);

        // no uses spent: five remain, Quick Help shows, and the wizard moves to ANALYZE
        PropertiesUtil.remove("uses");
        // With uses removed, the count shown is five remaining.
        click(root(), "nextButton");
        waitUntil(() -> window("Trial Status") != null, 10);
        assertTrue(text(window("Trial Status")).contains("You have 5 trial use(s) remaining"));
        // Quick Help is checked with no wait, so it must already be open when Trial Status is
        // found.
        assertNotNull(window("Quick Help"));
        waitForPage(AudioAnalyzeController.class);
    }
}
