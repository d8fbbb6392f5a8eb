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

import javafx.concurrent.Worker;
import javafx.event.Event;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ComboBoxBase;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.web.WebEngine;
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

    /** The page of the login window with the given title, once it shows and asks for its page. */
    static WebEngine loginPage(String title) throws Exception {
        waitUntil(() -> window(title) != null, 30);
        WebEngine engine = fx(() -> ((WebView) ((BorderPane) window(title).getScene().getRoot()).getCenter()).getEngine());
        waitUntil(() -> engine.getLocation() != null && !engine.getLocation().isEmpty(), 10);
        return engine;
    }

    /** Closes the login window as its user does. */
    static void closeByUser(String title) throws Exception {
        Stage login = window(title);
        fx(() -> {
            login.fireEvent(new WindowEvent(login, WindowEvent.WINDOW_CLOSE_REQUEST));
            login.close();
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
        String clientId = GoogleClientSecrets.load(JacksonFactory.getDefaultInstance(), new InputStreamReader(
                YouTubeManager.class.getResourceAsStream("client_secret.json"))).getDetails().getClientId();
        WebEngine google = loginPage("Login to YouTube");
        String location = fx(() -> google.getLocation());
        assertTrue(location.startsWith("https://accounts.google.com/"), location);
        assertTrue(location.contains("client_id=" + clientId), location);

        // closed by the user without logging in: the box is unchecked
        closeByUser("Login to YouTube");
        assertFalse(fx(() -> youTube.isSelected() || context().youTubeProperty().get()));
        assertNull(window("Login to YouTube"));

        // Facebook denied: the redirect carries error parameters and no token, so no login
        fire(on("facebookBox"));
        WebEngine facebook = loginPage("Login to Facebook");
        fx(() -> {
            facebook.load("https://www.facebook.com/connect/login_success.html?error=access_denied&error_reason=user_denied");
            return null;
        });
        waitUntil(() -> facebook.getLocation().contains("error=access_denied"), 10);
        assertEquals(-1, fx(() -> context().getFacebookManager().authorize(facebook)));
        closeByUser("Login to Facebook");

        // Dropbox: a local page stands in for its code page; the code's exchange fails (no network
        // here), so no login
        CheckBox dropbox = on("dropboxBox");
        fire(dropbox);
        WebEngine codePage = loginPage("Login to Dropbox");
        Path page = Files.writeString(dir.resolve("code.html"), "<div id=\"auth-code\">abc</div>");
        fx(() -> {
            codePage.load(page.toUri() + "?https://www.dropbox.com/1/oauth2/authorize_submit");
            return null;
        });
        waitUntil(() -> codePage.getLoadWorker().getState() == Worker.State.SUCCEEDED, 30);
        assertFalse(fx(() -> context().getDropboxManager().isLoggedIn()));
        closeByUser("Login to Dropbox");
        assertFalse(fx(() -> dropbox.isSelected()));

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
