/*
 * Drives the running app, started once by startApp, through the dialogs the wizard opens. It
 * enters an empty and a wrong unlock code and checks that each is refused, with no code stored and
 * the app still locked. It then opens Quick Help, About and Settings and checks their labels. It
 * saves two settings and reads them back through a fresh UserConfigParameters, then resets. Every
 * UI action and read runs on the FX thread through fx, and windows are found by title while
 * waitUntil polls.
 */
package com.renranor.ivy.ui.wizard;

import static com.renranor.ivy.FxTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.renranor.ivy.Main;
import com.renranor.ivy.model.UserConfigParameters;
import com.renranor.ivy.util.PropertiesUtil;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The unlock code, Quick Help, About and Settings dialogs, opened from the wizard. */
class WizardDialogsTest {

    @BeforeAll
    static void start() throws Exception {
        startApp();
    }

    /**
     * Searches nodes with the button style class under scope and returns the first Button whose
     * text equals text exactly. If several share a label, the first one lookupAll yields wins. If
     * none matches, it throws AssertionError, so the test fails naming the missing label.
     */
    static Button buttonLabelled(Parent scope, String text) {
        for (Node n : scope.lookupAll(".button")) {
            if (n instanceof Button && text.equals(((Button) n).getText())) {
                return (Button) n;
            }
        }
        throw new AssertionError("No button " + text);
    }

    @Test
    void wrongOrEmptyUnlockCodeIsRefused() throws Exception {
        // The code button is clicked only once the wizard shows the LOAD page.
        waitForPage(LoadController.class);
        // An empty code and an eight-digit code each go through the same round and must each end
        // in the We're sorry window.
        for (String code : new String[] { "", "12345678" }) {
            click(root(), "codeButton");
            waitUntil(() -> window("Enter Unlock Code") != null, 10);
            Stage entry = window("Enter Unlock Code");
            fx(() -> {
                Parent view = entry.getScene().getRoot();
                ((TextField) view.lookup("#codeEntry")).setText(code);
                ((Button) view.lookupAll(".button").iterator().next()).fire();
                return null;
            });
            waitUntil(() -> window("We're sorry") != null, 10);
            assertTrue(text(window("We're sorry")).contains("does not appear to be valid"));
            fx(() -> {
                // Closing the refusal window lets the next round's waitUntil find a fresh one
                // rather than this one.
                window("We're sorry").close();
                return null;
            });
        }
        // Neither attempt may leave a code stored under CODE_KEY or set the main instance's
        // IAPUnlocked flag.
        assertNull(PropertiesUtil.read(PropertiesUtil.CODE_KEY));
        assertFalse(Main.getMainInstance().IAPUnlocked);
    }

    @Test
    void quickHelpAboutAndSettings() throws Exception {
        fx(() -> {
            buttonLabelled(root(), "Quick Help").fire();
            return null;
        });
        waitUntil(() -> window("Quick Help") != null, 10);

        fx(() -> {
            buttonLabelled(root(), "About").fire();
            return null;
        });
        waitUntil(() -> window("About") != null, 10);
        Parent about = fx(() -> window("About").getScene().getRoot());
        assertTrue(fx(() -> ((Label) about.lookup("#versionLabel")).getText()).startsWith("Dio Editor v. "));
        // The expected text is built from the java.version property of the JVM running the test.
        assertEquals("Java Version " + System.getProperty("java.version"),
                fx(() -> ((Label) about.lookup("#javaVersionLabel")).getText()));

        fx(() -> {
            buttonLabelled(root(), "Settings").fire();
            return null;
        });
        waitUntil(() -> window("Settings") != null, 10);
        Parent settings = fx(() -> window("Settings").getScene().getRoot());
        String shown = fx(() -> {
            StringBuilder labels = new StringBuilder();
            // Each label's text ends with a newline, so a check like Fade Length: plus newline
            // matches a whole label rather than part of a longer one.
            for (Node n : settings.lookupAll(".label")) {
                labels.append(((Label) n).getText()).append('\n');
            }
            return labels.toString();
        });
        assertTrue(shown.contains("Fade Length:\n"), shown);
        assertTrue(shown.contains("File Name Format:\n"), shown);
        assertFalse(shown.contains("Block") || shown.contains("Preview") || shown.contains("Renranor"), shown);

        // The edits go to the settings object the context holds; Save must persist them for a new
        // instance to read.
        UserConfigParameters params = context().vadSettingsProperty().get();
        fx(() -> {
            params.getFadeLength().set(3.5);
            params.getFileNameFormat().set("%n-clip");
            buttonLabelled(settings, "Save").fire();
            return null;
        });
        // a new start reads them back
        UserConfigParameters restarted = new UserConfigParameters();
        assertEquals(3.5, restarted.getFadeLength().get());
        assertEquals("%n-clip", restarted.getFileNameFormat().get());

        fx(() -> {
            buttonLabelled(root(), "Settings").fire();
            return null;
        });
        waitUntil(() -> window("Settings") != null, 10);
        Parent again = fx(() -> window("Settings").getScene().getRoot());
        fx(() -> {
            buttonLabelled(again, "Reset").fire();
            return null;
        });
        // Reset must put a new settings object into the context; only the reference is compared,
        // not the values.
        assertNotSame(params, context().vadSettingsProperty().get());
    }
}
