package com.renranor.ivy.ui.wizard;

import static com.renranor.ivy.FxTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.google.api.client.googleapis.auth.oauth2.GoogleClientSecrets;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.renranor.ivy.TestAudio;
import com.renranor.ivy.networking.FtpUploadTest;
import com.renranor.ivy.networking.YouTubeManager;
import com.renranor.ivy.ui.FtpChooserController;
import com.renranor.ivy.ui.UploadSocialController;

import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;

import javafx.event.Event;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ComboBoxBase;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.apache.ftpserver.impl.DefaultFtpServer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The UPLOAD page's choices and login window, and FINISH's FTP upload and Restart, through the
 * wizard as a user goes: the second test goes on from FINISH, where the first one ends.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class UploadAndFinishTest {

    @TempDir
    static Path dir;

    @BeforeAll
    static void toUpload() throws Exception {
        startApp();
        analyze(TestAudio.speechWav(dir.resolve("talk.wav").toFile(), 16000, 1));
        next(ExportAudioController.class);
        next(MetadataFormController.class);
        next(UploadSocialController.class);
    }

    /** Fires a button or a check box as a click does. */
    static void fire(ButtonBase control) throws Exception {
        fx(() -> {
            control.fire();
            return null;
        });
    }

    @Test
    @Order(1)
    void uploadChoicesLoginWindowAndNoUpload() throws Exception {
        CheckBox ftp = on("ftpBox");
        CheckBox youTube = on("youTubeBox");
        fire(ftp);
        assertTrue(fx(() -> context().ftpProperty().get()));

        // not logged in: the box opens Google's login page
        fire(youTube);
        waitUntil(() -> window("Login to YouTube") != null, 30);
        Stage login = window("Login to YouTube");
        WebView view = fx(() -> (WebView) ((BorderPane) login.getScene().getRoot()).getCenter());
        String clientId = GoogleClientSecrets.load(JacksonFactory.getDefaultInstance(), new InputStreamReader(
                YouTubeManager.class.getResourceAsStream("client_secret.json"))).getDetails().getClientId();
        waitUntil(() -> view.getEngine().getLocation() != null && !view.getEngine().getLocation().isEmpty(), 10);
        String location = fx(() -> view.getEngine().getLocation());
        assertTrue(location.startsWith("https://accounts.google.com/"), location);
        assertTrue(location.contains("client_id=" + clientId), location);

        // closed by the user without logging in: the box is unchecked
        fx(() -> {
            login.fireEvent(new WindowEvent(login, WindowEvent.WINDOW_CLOSE_REQUEST));
            login.close();
            return null;
        });
        assertFalse(fx(() -> youTube.isSelected() || context().youTubeProperty().get()));
        assertNull(window("Login to YouTube"));

        Button noUpload = fx(() -> (Button) root().lookupAll(".button").stream()
                .filter(b -> "No upload".equals(((Button) b).getText())).findFirst().get());
        fire(noUpload);
        waitForPage(CompletionController.class);
        assertFalse(fx(() -> ftp.isSelected() || context().ftpProperty().get()));
        assertEquals("Not Selected for Upload", fx(() -> ((Label) on("ftpUploadProgressLabel")).getText()));
        assertTrue(fx(() -> on("uploadButton").isDisabled()));
    }

    @Test
    @Order(2)
    void ftpUploadWithItsStatusThenRestart() throws Exception {
        Path home = Files.createDirectories(dir.resolve("server/uploads")).getParent();
        DefaultFtpServer server = FtpUploadTest.startFtpServer(home);
        try {
            // back to UPLOAD (IMAGE and FTP are passed over), FTP checked, its page filled in
            click(root(), "backButton");
            waitForPage(UploadSocialController.class);
            fire(on("ftpBox"));
            next(FtpChooserController.class);
            ComboBox<String> protocol = on("protocol");
            fx(() -> {
                protocol.getSelectionModel().select("FTP");
                protocol.fireEvent(new Event(ComboBoxBase.ON_HIDDEN));
                return null;
            });
            type(on("host"), "127.0.0.1");
            type(on("port"), String.valueOf(server.getListener("default").getPort()));
            type(on("user"), "tester");
            type(on("password"), "secret");
            type(on("directory"), "uploads");
            next(CompletionController.class);
            // the settings were not saved, so the wizard asks; No keeps decf as it is
            waitUntil(() -> window("Your Settings Have Changed") != null, 10);
            Stage asked = window("Your Settings Have Changed");
            fx(() -> {
                asked.getScene().getRoot().lookupAll(".button").stream()
                        .filter(b -> "No".equals(((Button) b).getText())).forEach(b -> ((Button) b).fire());
                return null;
            });

            Label status = on("ftpUploadProgressLabel");
            ImageView icon = on("ftpProgressIndicator");
            Button upload = on("uploadButton");
            Button restart = on("restart");
            assertEquals("Waiting for You to Upload...", fx(() -> status.getText()));
            assertTrue(fx(() -> icon.getImage().getUrl().endsWith("DotCircle_64x.png")));
            // Restart is disabled from the moment Upload is pressed until the upload ends
            assertTrue(fx(() -> {
                upload.fire();
                return restart.isDisabled() && upload.isDisabled();
            }));
            waitUntil(() -> icon.getImage().getUrl().endsWith("check-mark-8-xl.png") && !restart.isDisabled(), 30);
            assertEquals("OK", fx(() -> status.getText()));
            Path output = fx(() -> context().getOutputFile().toPath());
            assertArrayEquals(Files.readAllBytes(output),
                    Files.readAllBytes(home.resolve("uploads").resolve(output.getFileName())));

            fire(restart);
            waitForPage(LoadController.class);
            assertNull(fx(() -> context().getSelectedAudioFile()));
            assertTrue(fx(() -> context().audioSegmentsProperty().isEmpty()));
            assertNull(fx(() -> context().getOutputFile()));
        } finally {
            server.stop();
        }
    }
}
