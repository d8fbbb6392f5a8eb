/*
 * Edits the audio metadata on one wizard page. On activation it copies the context's AudioMetadata
 * into text fields and two editable combo boxes, whose drop-downs list earlier genre and speaker
 * entries read from stored preferences. On forward deactivation it writes the fields back,
 * persists them and appends the chosen genre and speaker to those histories. The two
 * SimpleStringProperty fields keep the combo selections across visits to the page. activateNotify
 * must run before deactivateNotify, which uses the appContext it stores.
 */
package com.renranor.ivy.ui.wizard;

import com.renranor.commons.logging.LogContext;
import com.renranor.ivy.model.AppContext;
import com.renranor.ivy.model.AudioMetadata;
import com.renranor.ivy.ui.AbstractController;
import com.renranor.ivy.util.PropertiesUtil;

import java.io.IOException;
import java.util.prefs.BackingStoreException;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.util.Callback;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException;
import org.jaudiotagger.tag.TagException;

public class MetadataFormController  extends AbstractController {
    private AppContext appContext;
    
    /** The dropdown selections */
    private final SimpleStringProperty selectedGenre = new SimpleStringProperty();
    /**
     * Like selectedGenre, keeps the combo text between visits; activateNotify seeds it from the
     * metadata only while it is still null.
     */
    private final SimpleStringProperty selectedSpeaker = new SimpleStringProperty();
    
    /**
     * Shown only while the context has an output file and its exported flag is true; the binding
     * is made in activateNotify.
     */
    @FXML protected Label applyMsg;
    
    
    @FXML
    protected Label orgLabel;
    @FXML
    protected TextField org;
    
    @FXML
    protected Label genreLabel;
    @FXML
    protected ComboBox<String> genre = null;
    
    
    @FXML
    protected Label titleLabel; 
    @FXML
    protected TextField title;
    
    @FXML
    protected Label speakerLabel; 
    @FXML
    protected ComboBox<String> speaker = null;
    
    @FXML
    protected Label dateLabel;
    @FXML
    protected TextField date;
    
    @FXML
    protected Label keywordsLabel; 
    @FXML
    protected TextField keywords;
    
    
    @FXML
    protected Label notesLabel;
    @FXML
    protected TextField notes;
    
    /**
     * Setup is done in activateNotify instead, because the fields need the context's metadata.
     */
    @Override
    public void initialize() {
        // NO-OP
    }
    

    @Override
    public void activateNotify(final AppContext appContext) {
        this.appContext = appContext;
        final AudioMetadata md = appContext.audioMetadataProperty().get();
        
        // When the stored genre is null or empty, the tags are read from the selected audio file
        // into the context's metadata. Any read failure is printed, and the form falls back to
        // what the metadata already holds.
        if(md.genre.get() == null || md.genre.get().equals("") || md.genre.get().isEmpty()) {
            try {
                AudioFile audioFile =  AudioFileIO.read(appContext.getSelectedAudioFile());
                appContext.audioMetadataProperty().get().update(audioFile.getTag());
            } catch (CannotReadException | IOException | TagException | ReadOnlyFileException | InvalidAudioFrameException | UnsupportedOperationException e) {
                e.printStackTrace();
            }
        }
        
        
        org.setText(md.org.get());
        title.setText(md.title.get());
        keywords.setText(md.keywords.get());
        // Speaker and genre keep an earlier edit. The metadata value is used only when nothing has
        // been selected yet, as on a first visit.
        selectedSpeaker.set(selectedSpeaker.get() == null ? md.speaker.get() : selectedSpeaker.get());
        date.setText(md.date.get());
        notes.setText(md.notes.get());
        selectedGenre.set(selectedGenre.get() == null ? md.genre.get() : selectedGenre.get());

        
        // Items are empty on the first visit and after a backward deactivation clears them, so the
        // histories are reloaded only then; returning to this page after moving forward keeps the
        // existing lists.
        if(genre.getItems().isEmpty()) {

            initComboBox(genre, PropertiesUtil.GENRE_KEY, selectedGenre);
            initComboBox(speaker, PropertiesUtil.ARTIST_KEY, selectedSpeaker);
        }
                
        applyMsg.visibleProperty().bind(appContext.outputFileProperty().isNotNull().and(appContext.exportedProperty()));

    }
    
    @Override
    public void deactivateNotify(final boolean nextPage) {
        // Going back discards the drop-down lists so the next activation rebuilds them from the
        // stored histories; nothing is saved in that case.
        if(!nextPage) {
            genre.getItems().clear();
            speaker.getItems().clear();
        } else {
            AudioMetadata md = appContext.audioMetadataProperty().get();
            md.org.set(org.getText() == null ? "" : org.getText());

            // A blank title falls back to the output file's name. The Next button for this page is
            // bound to a condition that needs an output file (see METADATA in PagesEnum), so from
            // the button the file is set here.
            md.title.set(title.getText() == null || title.getText().equals("") ? 
                    appContext.outputFileProperty().get().getName() : title.getText());
            md.genre.set(selectedGenre.get());
            // Null field text is stored as an empty string, while genre and speaker are stored as
            // they are and may be null.
            md.keywords.set(keywords.getText() == null ? "" : keywords.getText());
            md.speaker.set(selectedSpeaker.get());
            md.date.set(date.getText() == null ? "" : date.getText());
            md.notes.set(notes.getText() == null ? "" : notes.getText());
            
            try {
                // Persisting comes first; if it throws BackingStoreException, the history appends
                // are skipped and only a warning is logged.
                md.persist();
                PropertiesUtil.append(md.genre.get(), PropertiesUtil.GENRE_KEY);
                PropertiesUtil.append(md.speaker.get(), PropertiesUtil.ARTIST_KEY);
            }
            catch(BackingStoreException e) {
                LogContext.warning(e, "Couldn't store metadata to preferences."); //$NON-NLS-1$
            }
        }
    }

    
    /**
     * Fills one editable combo box from the stored history under prefKey, puts the current
     * selection first, and links both picking an item and typing to selectedItem. Example: history
     * entries A and B with selectedItem C give items C, A, B with C shown; with no selection, A is
     * shown.
     */
    private void initComboBox(ComboBox<String> box, String prefKey, final SimpleStringProperty selectedItem) {
        String[] history = null;  
        String stored = PropertiesUtil.read(prefKey);  
        // With no stored history the list holds only the current selection, if there is one.
        if (stored != null) {
            history = stored.split(PropertiesUtil.FS);
        }
        
        box.setEditable(true);
        box.getEditor().setStyle("-fx-text-fill: white");
        
        box.setCellFactory(new Callback<ListView<String>,ListCell<String>>(){
            @Override
            public ListCell<String> call(ListView<String> p) {
                ListCell<String> cell = new ListCell<String>(){
                    @Override
                    public void updateItem(String item, boolean empty) {
                        super.updateItem(item, empty);
                        // Widens the popup list to the same 1800 maximum that the box itself gets
                        // below.
                        getListView().setMaxWidth(1800); 
                        
                        // Recycled cells must clear their text when empty, or a reused cell would
                        // keep showing its old item.
                        if(!empty){
                            setText(item);
                        } else{
                            setText(null);
                        }                        
                    }
                };     
                return cell;
            }
        });     
        box.getItems().clear();
        if (history != null) {
            for (String s: history){
                box.getItems().add(s);
            }
        }
        
        box.setMaxWidth(1800);
        box.setPrefWidth(1800);
       
        if (selectedItem.get() != null) {
            // Inserted at the top so select(0) below shows the current value; it is not removed
            // from the history entries, so the same text can appear twice.
            box.getItems().add(0, selectedItem.get());
        }
        
        box.valueProperty().addListener(new ChangeListener<String>() {
            @Override public void changed(ObservableValue ov, String t, String newItem) {
                selectedItem.set(newItem);
            }    
        });
          
        // Typing into the editor updates selectedItem at once, so the saved value is what is shown
        // even if the edit was never committed.
        box.getEditor().textProperty().addListener(new javafx.beans.value.ChangeListener<String>() {

            @Override
            public void changed(ObservableValue<? extends String> observable,
                    String oldValue, String newValue) {
               selectedItem.set(newValue);
                    
            }
            
        });
        box.getSelectionModel().select(0);
        
        box.getStylesheets().add(getClass().getResource("/styles/ComboBox.css").toExternalForm());
       
    }

}
