package com.renranor.ivy.ui;

import static com.renranor.ivy.FxTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.renranor.ivy.model.AppContext;
import com.renranor.ivy.util.PropertiesUtil;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBoxBase;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The FTP page: default ports, the Next condition, Save into decf and the stored settings. */
class FtpChooserTest {

    @BeforeAll
    static void start() {
        startToolkit();
        // closing the Save dialog closes the last window, which would end the FX thread
        Platform.setImplicitExit(false);
    }

    /** No stored settings: the page starts empty. */
    @BeforeEach
    void noDecf() throws Exception {
        freshState();
    }

    /** Loads the page and activates it as the wizard does. */
    static FtpChooserController page(AppContext ctx) throws Exception {
        return fx(() -> {
            FtpChooserController page = AbstractController.controllerFor(
                    new ControllerResourceLoader<>(FtpChooserController.class).loadView());
            page.activateNotify(ctx);
            return page;
        });
    }

    /** Picks a protocol from the list, which closes its popup. */
    static void choose(FtpChooserController page, String protocol) throws Exception {
        fx(() -> {
            page.protocol.getSelectionModel().select(protocol);
            page.protocol.fireEvent(new Event(ComboBoxBase.ON_HIDDEN));
            return null;
        });
    }

    /** Waits for the window with the title and presses its button with the text. */
    static void press(String title, String button) throws Exception {
        waitUntil(() -> {
            try {
                return window(title) != null;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }, 10);
        Stage stage = window(title);
        fx(() -> {
            for (Node n : stage.getScene().getRoot().lookupAll(".button")) {
                if (button.equals(((Button) n).getText())) {
                    ((Button) n).fire();
                }
            }
            return null;
        });
    }

    @Test
    void portsNextAndTheChangedQuestion() throws Exception {
        AppContext ctx = fx(() -> new AppContext(null));
        FtpChooserController page = page(ctx);
        assertFalse(ctx.FTPConfiguredProperty().get());

        type(page.host, "127.0.0.1");
        type(page.user, "tester");
        assertFalse(ctx.FTPConfiguredProperty().get());
        String[][] protocols = { { "FTP", "21", "true" }, { "FTPS", "990", "true" }, { "SFTP", "22", "false" } };
        for (String[] p : protocols) {
            choose(page, p[0]);
            assertEquals(p[1], fx(() -> page.port.getText()), p[0]);
            assertEquals(Boolean.parseBoolean(p[2]), fx(() -> page.toggleHomeRoot.isDisabled()), p[0]);
            assertTrue(ctx.FTPConfiguredProperty().get(), p[0]);
        }

        for (TextField required : new TextField[] { page.host, page.user, page.port }) {
            String text = fx(() -> required.getText());
            type(required, "");
            assertFalse(ctx.FTPConfiguredProperty().get(), required.getId());
            type(required, text);
            assertTrue(ctx.FTPConfiguredProperty().get(), required.getId());
        }

        // Next to FINISH: the page hands its values over, the wizard asks, and Yes stores them
        assertTrue(ctx.getFTPManager().getIsChanged());
        fx(() -> {
            page.deactivateNotify(true);
            FtpChooserController.showSettingsChanged(ctx.getFTPManager());
            return null;
        });
        press("Your Settings Have Changed", "Yes");
        assertEquals("SFTP", PropertiesUtil.read("ftp_proto"));
        assertEquals("127.0.0.1", PropertiesUtil.read("ftp_host"));
        assertEquals("22", PropertiesUtil.read("ftp_port"));
    }

    @Test
    void saveStoresAndTheNextStartShowsTheSettings() throws Exception {
        AppContext first = fx(() -> new AppContext(null));
        FtpChooserController page = page(first);
        choose(page, "FTP");
        type(page.host, "ftp.example.org");
        type(page.port, "2121");
        type(page.user, "tester");
        type(page.password, "secret");
        type(page.directory, "uploads");
        fx(() -> {
            page.friendlyName.setText("Home server");
            return null;
        });

        // Save confirms with a dialog that waits for OK
        Platform.runLater(() -> page.save.fire());
        press("Success!", "OK");
        assertEquals("ftp.example.org", PropertiesUtil.read("ftp_host"));
        assertEquals("2121", PropertiesUtil.read("ftp_port"));
        assertEquals("FTP", PropertiesUtil.read("ftp_proto"));
        assertEquals("tester", PropertiesUtil.read("ftp_user"));
        assertEquals("secret", PropertiesUtil.read("ftp_pass"));
        assertEquals("uploads", PropertiesUtil.read("ftp_dir"));
        assertEquals("Home server", PropertiesUtil.read("ftp_name"));
        // saved, so Next to FINISH does not ask to save them again
        assertFalse(first.getFTPManager().getIsChanged());

        // a new start reads decf: the fields are filled, Next is enabled and nothing has changed
        AppContext ctx = fx(() -> new AppContext(null));
        FtpChooserController again = page(ctx);
        assertEquals("ftp.example.org|2121|FTP|tester|secret|uploads|Home server", fx(() -> String.join("|",
                again.host.getText(), again.port.getText(), again.protocol.getValue(), again.user.getText(),
                again.password.getText(), again.directory.getText(), again.friendlyName.getText())));
        assertTrue(fx(() -> again.toggleHomeRoot.isDisabled()));
        assertTrue(ctx.FTPConfiguredProperty().get());
        assertFalse(ctx.getFTPManager().getIsChanged());
    }
}
