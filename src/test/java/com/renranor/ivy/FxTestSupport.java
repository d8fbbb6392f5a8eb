package com.renranor.ivy;

import com.renranor.ivy.model.AppContext;
import com.renranor.ivy.ui.AbstractController;
import com.renranor.ivy.ui.wizard.AudioAnalyzeController;
import com.renranor.ivy.ui.wizard.LoadController;
import com.renranor.ivy.ui.wizard.WizardPane;
import com.renranor.ivy.util.PropertiesUtil;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.concurrent.Service;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.Pane;
import javafx.scene.media.MediaPlayer;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.apache.commons.io.FileUtils;

/**
 * Starts the program as its users do, through Main, once per test JVM, and drives it on the FX
 * thread. Each test JVM starts with no decf and no preferences in its working directory.
 */
public final class FxTestSupport {

    private FxTestSupport() {
    }

    /**
     * Removes decf and the preferences, so the next start spends no uses, and points ALSA at a
     * null device in the test HOME, for machines with no sound card.
     */
    public static void freshState() throws IOException {
        new File(PropertiesUtil.PROPS_FILE).delete();
        FileUtils.deleteDirectory(new File(System.getProperty("java.util.prefs.userRoot", "prefs")));
        FileUtils.writeStringToFile(new File(System.getProperty("user.home"), ".asoundrc"),
                "pcm.!default { type null }\n", "UTF-8");
    }

    /** Starts the FX toolkit for a test that loads pages or services without Main. */
    public static void startToolkit() {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // started by an earlier test in this JVM
        }
    }

    /** Starts Main on its own thread, from a fresh state, and waits for the wizard window. */
    public static synchronized void startApp() throws Exception {
        if (Main.getMainInstance() == null) {
            freshState();
            Thread launcher = new Thread(() -> Application.launch(Main.class));
            launcher.setDaemon(true);
            launcher.start();
        }
        waitUntil(() -> Main.getMainInstance() != null && Main.getMainInstance().getRoot() != null
                && Main.getMainInstance().getRoot().getScene().getWindow().isShowing(), 20);
        // the first page is activated right after the window shows
        fx(() -> null);
    }

    public static WizardPane root() {
        return Main.getMainInstance().getRoot();
    }

    public static AppContext context() {
        return WizardPane.getInstance();
    }

    /** Runs the call on the FX thread and returns its result. */
    public static <T> T fx(Callable<T> call) throws Exception {
        if (Platform.isFxApplicationThread()) {
            return call.call();
        }
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(call.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        return result.get(60, TimeUnit.SECONDS);
    }

    /** Polls the condition on the FX thread until it holds, failing after the given seconds. */
    public static void waitUntil(Callable<Boolean> condition, double seconds) throws Exception {
        long end = System.nanoTime() + (long) (seconds * 1e9);
        while (true) {
            boolean holds = Main.getMainInstance() == null ? condition.call() : fx(condition);
            if (holds) {
                return;
            }
            if (System.nanoTime() > end) {
                throw new AssertionError("Condition not met within " + seconds + " s");
            }
            Thread.sleep(50);
        }
    }

    /** The controller of the wizard page showing now. */
    public static AbstractController currentPage() throws Exception {
        return fx(() -> {
            Pane pageParent = (Pane) root().lookup("#pageParent");
            return AbstractController.controllerFor((Parent) pageParent.getChildren().get(0));
        });
    }

    /** Waits until the wizard shows a page of the given controller type and nothing else. */
    public static void waitForPage(Class<? extends AbstractController> page) throws Exception {
        waitUntil(() -> {
            Pane pageParent = (Pane) root().lookup("#pageParent");
            return pageParent.getChildren().size() == 1
                    && page.isInstance(AbstractController.controllerFor((Parent) pageParent.getChildren().get(0)));
        }, 20);
    }

    /** Next, once it is enabled, and waits for the page it leads to. */
    public static void next(Class<? extends AbstractController> page) throws Exception {
        waitUntil(() -> !root().lookup("#nextButton").isDisabled(), 60);
        click(root(), "nextButton");
        waitForPage(page);
    }

    /** The node with the fx:id on the page showing. */
    @SuppressWarnings("unchecked")
    public static <T extends Node> T on(String id) throws Exception {
        return fx(() -> (T) ((Parent) ((Pane) root().lookup("#pageParent")).getChildren().get(0)).lookup("#" + id));
    }

    /** Types into a field: the text, then the key release the view listens to. */
    public static void type(TextField field, String text) throws Exception {
        fx(() -> {
            field.setText(text);
            field.fireEvent(new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.END, false, false, false, false));
            return null;
        });
    }

    /** Fires the button with the given fx:id in the given scene graph. */
    public static void click(Node scope, String id) throws Exception {
        fx(() -> {
            ((ButtonBase) scope.lookup("#" + id)).fire();
            return null;
        });
    }

    /** The showing window with the given title, or null. */
    public static Stage window(String title) throws Exception {
        return fx(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof Stage && title.equals(((Stage) w).getTitle()) && w.isShowing()) {
                    return (Stage) w;
                }
            }
            return null;
        });
    }

    /** All the Text in a window, joined, for checking what a popup says. */
    public static String text(Window window) throws Exception {
        return fx(() -> {
            StringBuilder all = new StringBuilder();
            for (Node n : window.getScene().getRoot().lookupAll("Text")) {
                all.append(((Text) n).getText()).append('\n');
            }
            return all.toString();
        });
    }

    /**
     * Chooses the recording on the LOAD page as its Open does after the file chooser, and waits
     * for the media player.
     */
    public static void load(File file) throws Exception {
        waitForPage(LoadController.class);
        LoadController load = (LoadController) currentPage();
        Field reader = LoadController.class.getDeclaredField("reader");
        reader.setAccessible(true);
        fx(() -> {
            context().selectedAudioFileProperty().set(file);
            ((Service<?>) reader.get(load)).restart();
            return null;
        });
        waitUntil(() -> context().mediaPlayerProperty().get() != null
                && context().mediaPlayerProperty().get().getStatus() == MediaPlayer.Status.READY, 20);
    }

    /** Loads the recording, passes the trial gate and waits for the analysis to finish. */
    public static void analyze(File file) throws Exception {
        load(file);
        next(AudioAnalyzeController.class);
        waitUntil(() -> !root().lookup("#nextButton").isDisabled(), 60);
    }
}
