package com.renranor.ivy.ui.wizard;

import static com.renranor.ivy.FxTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.renranor.ivy.TestAudio;
import com.renranor.ivy.model.AudioMetadata;
import com.renranor.ivy.ui.UploadSocialController;
import com.renranor.ivy.util.PropertiesUtil;

import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;

import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * Back from EXPORT with an emptied path, the METADATA page and the tags written at FINISH, through
 * the wizard as a user goes: each test goes on from the page where the one before ends.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MetadataPageTest {

    @TempDir
    static Path dir;

    @BeforeAll
    static void toExport() throws Exception {
        startApp();
        analyze(TestAudio.speechWav(dir.resolve("talk.wav").toFile(), 16000, 1));
        next(ExportAudioController.class);
    }

    /** Types into a text field or an editable combo box of the page showing. */
    static void type(String id, String text) throws Exception {
        Node node = on(id);
        fx(() -> {
            (node instanceof ComboBox ? ((ComboBox<?>) node).getEditor() : (TextField) node).setText(text);
            return null;
        });
    }

    @Test
    @Order(0)
    void backFromAnEmptiedPath() throws Exception {
        // the wizard goes back, and coming again brings the default path back
        String output = fx(() -> ((TextField) on("filePath")).getText());
        type("filePath", "");
        click(root(), "backButton");
        waitForPage(AudioAnalyzeController.class);
        next(ExportAudioController.class);
        assertEquals(output, fx(() -> ((TextField) on("filePath")).getText()));
    }

    @Test
    @Order(1)
    void nextSavesFieldsAndHistoryBackSavesNothing() throws Exception {
        // a genre an earlier recording left in the history
        PropertiesUtil.append("Speech", "genre");
        next(MetadataFormController.class);
        assertEquals("1", PropertiesUtil.read("uses"));

        // the genre box is left as it shows: the newest of the history
        assertEquals("Speech", fx(() -> ((ComboBox<?>) on("genre")).getValue()));
        type("title", "");
        type("org", "Renranor Club");
        type("speaker", "Ann Lee");
        type("date", "03/04/2025");
        type("keywords", "alpha beta");
        type("notes", "first take");
        next(UploadSocialController.class);

        // what a new start reads; a blank title takes the output file's name
        AudioMetadata saved = new AudioMetadata();
        String output = new SimpleDateFormat("yyMMdd").format(new Date()) + "-talk.m4a";
        assertEquals(output, saved.title.get());
        assertEquals("Renranor Club", saved.org.get());
        assertEquals("Speech", saved.genre.get());
        assertEquals("Ann Lee", saved.speaker.get());
        assertEquals("alpha beta", saved.keywords.get());
        assertEquals("first take", saved.notes.get());

        click(root(), "backButton");
        waitForPage(MetadataFormController.class);
        type("genre", "Drama");
        click(root(), "backButton");
        waitForPage(ExportAudioController.class);
        assertEquals("Speech", PropertiesUtil.read("genre"));
        assertEquals("Speech", new AudioMetadata().genre.get());

        next(MetadataFormController.class);
        type("genre", "Lecture");
        type("speaker", "Bo Chen");
        next(UploadSocialController.class);
        assertEquals("Lecture~;Speech", PropertiesUtil.read("genre"));
        assertEquals("Bo Chen~;Ann Lee", PropertiesUtil.read("artist"));
    }

    @Test
    @Order(2)
    void finishWritesTagsIntoTheOutput() throws Exception {
        next(CompletionController.class);
        Tag tag = AudioFileIO.read(context().getOutputFile()).getTag();
        assertEquals("Renranor Club", tag.getFirst(FieldKey.ALBUM));
        assertEquals(context().getOutputFile().getName(), tag.getFirst(FieldKey.TITLE));
        assertEquals("Lecture", tag.getFirst(FieldKey.GENRE));
        assertEquals("Bo Chen", tag.getFirst(FieldKey.ARTIST));
        assertEquals("2025", tag.getFirst(FieldKey.YEAR));
        assertEquals("first take alpha beta", tag.getFirst(FieldKey.COMMENT));
    }
}
