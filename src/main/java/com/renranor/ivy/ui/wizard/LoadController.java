/*
 * Runs the load page where the user picks an audio file. The chosen file goes into the context's
 * selected-file property, which is bound as the media reader's input, while the reader's result is
 * bound into the context's media player. The labels and the open button text follow whether a file
 * is selected, and the last used folder is kept in user Preferences. showCodeEntry opens a modal
 * dialog for the unlock code.
 */
package com.renranor.ivy.ui.wizard;

import com.renranor.commons.logging.LogContext;
import com.renranor.ivy.Main;
import com.renranor.ivy.audio.MediaReaderService;
import com.renranor.ivy.model.AppContext;
import com.renranor.ivy.ui.AbstractController;
import com.renranor.ivy.ui.CodeEntryController;
import com.renranor.ivy.ui.FileFilters;

import java.io.File;
import java.io.IOException;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.stage.FileChooserBuilder;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

public class LoadController extends AbstractController {
	
	private final MediaReaderService reader = new MediaReaderService();
	
	/**
	 * Key for the last used folder, stored in the user preferences node of this package.
	 */
	private static final String DEFAULT_DIR_KEY = "DefaultDirectory";
	
	@FXML
	protected Label selectTitle;
	
	@FXML
	protected Label selectedFile;
	
	@FXML
	protected Button openButton;
	
	@FXML
	protected Button codeButton;
	
	private AppContext appContext;
	private Stage dialogStage;
	
	@Override
	public void initialize() {
		//Hide unlock code button if iap is unlocked
		if(Main.getMainInstance().IAPUnlocked) codeButton.setVisible(false);
		selectTitle.setVisible(false);
		selectedFile.setVisible(false);
		// The button text changes once selectedFile becomes visible, which activateNotify binds to
		// a file being selected.
		openButton.textProperty().bind(Bindings
				.when(selectedFile.visibleProperty())
				.then("Click to load a different recording...")
				.otherwise(getResources().getString("openText")));
	}

	@FXML
	protected void handleOpen(ActionEvent e) {
		Scene scene = getAssociatedView().getScene();
		
		Preferences prefs = Preferences.userNodeForPackage(LoadController.class);
		// Falls back to the working directory when nothing is stored or the stored path is no
		// longer a directory.
		File defaultFolder = new File(prefs.get(DEFAULT_DIR_KEY, System.getProperty("user.dir")));
		if(!defaultFolder.isDirectory()) defaultFolder = new File(System.getProperty("user.dir"));
		
		File selected = FileChooserBuilder.create()
				.title("Select audio file")
				.initialDirectory(defaultFolder)
				.extensionFilters(FileFilters.AUDIO, FileFilters.ALL)
				.build()
				.showOpenDialog(scene.getWindow())
				;
		
		// A cancelled dialog leaves both the selection and the stored folder unchanged.
		if(selected == null) return;
		
		prefs.put(DEFAULT_DIR_KEY, selected.getParent());
		
		appContext.selectedAudioFileProperty().set(selected);
		
		// The restart is deferred with runLater until this handler returns; the reader takes the
		// file set above through the input binding made in activateNotify.
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				reader.restart();
			}
		});
	}
	
	public void showCodeEntry()
	{
		// A single stage is reused: it is made window-modal on the first call, and on later calls
		// it is closed before a new controller and scene are put in.
		if(dialogStage == null) {
			dialogStage = new Stage();
			dialogStage.initModality(Modality.WINDOW_MODAL);
		} else {
			dialogStage.close();
		}
		dialogStage.setTitle("Code Entry");
		try {
			final CodeEntryController codeEntry = CodeEntryController.instantiate();
			codeEntry.activateNotify(appContext);
			dialogStage.setScene(new Scene(codeEntry.getView()));
			dialogStage.setTitle("Enter Unlock Code");
			// Closing the window deactivates this dialog's controller with okToSave set to true.
			dialogStage.setOnCloseRequest(new EventHandler<WindowEvent>() {
				@Override
				public void handle(WindowEvent event) {
					codeEntry.deactivateNotify(true);
				}
			});
			dialogStage.show();
		} catch(IOException ie) {
			LogContext.severe(ie, "Unexpected settings window instantiation error");
		}
	}

	@Override
	public void activateNotify(AppContext appContext) {
		this.appContext = appContext;
		
		reader.inputFileProperty().bind(appContext.selectedAudioFileProperty());
		
		//Reset the genre on every activation
		appContext.audioMetadataProperty().get().genre.set(null);
		
		selectTitle.visibleProperty().bind(appContext.selectedAudioFileProperty().isNotNull());
		selectedFile.visibleProperty().bind(appContext.selectedAudioFileProperty().isNotNull());
		
		selectedFile.textProperty().bind(Bindings
				.when(appContext.selectedAudioFileProperty().isNotNull())
				.then(Bindings.convert(appContext.selectedAudioFileProperty()))
				.otherwise("<no file selected>"));
		
		// Each value the reader produces replaces the context's media player.
		appContext.mediaPlayerProperty().bind(reader.valueProperty());
		
		activateService(reader, false);
	}

	@Override
	public void deactivateNotify(boolean nextPage) {
		// Undoes each binding made in activateNotify, then clears the page service and the
		// context.
		reader.inputFileProperty().unbind();
		
		selectTitle.visibleProperty().unbind();
		selectedFile.visibleProperty().unbind();
		selectedFile.textProperty().unbind();
		
		appContext.mediaPlayerProperty().unbind();
		
		activateService(null, false);
		
		appContext = null;
	}
}
