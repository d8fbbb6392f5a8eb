/*
 * Drives the wizard's last page. On activation it reads which upload targets are chosen from the
 * app context and writes the audio metadata tags into the output file. Only when YouTube or
 * Facebook is chosen does it run the video creation service before preview and upload open up. One
 * UploadUIManager per target shows that target's progress, and a shared listener re-enables
 * restart once none of them is in START. doUpload queues the files and moves the chosen managers
 * to START; deactivateNotify stops the page service, empties the FTP and Dropbox file lists and
 * removes the bindings through cleanUI. activateNotify must run before any button handler, since
 * the handlers use the context and managers it sets.
 */
package com.renranor.ivy.ui.wizard;

import com.renranor.commons.logging.LogContext;
import com.renranor.ivy.model.AppContext;
import com.renranor.ivy.networking.DropBoxManager;
import com.renranor.ivy.networking.FTPManager;
import com.renranor.ivy.networking.FacebookManager;
import com.renranor.ivy.networking.YouTubeManager;
import com.renranor.ivy.ui.AbstractController;
import com.renranor.ivy.ui.ServiceStatusListener;
import com.renranor.ivy.ui.UploadUIManager;
import com.renranor.ivy.ui.UploadUIManager.STATE;
import com.renranor.ivy.video.VideoCreatorService;

import java.io.File;
import java.io.IOException;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;

import org.apache.commons.lang3.SystemUtils;
import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.Tag;

public class CompletionController extends AbstractController {
	
	/**
	 * Copied from the app context in activateNotify; these flags pick which managers change state
	 * and which files doUpload queues.
	 */
	private boolean uploadToYouTube = false;
	private boolean uploadToFacebook = false;
	private boolean uploadToDropbox = false;
	private boolean uploadToFTP = false;
	
	@FXML
	protected Label jobStatusLabel;
	
	@FXML
	protected AnchorPane parentPane;
	
	@FXML
	protected Hyperlink fileLink;
	
	@FXML
	protected Hyperlink videoLink;
	
	@FXML
	protected Button showFile;
	
	@FXML
	protected Button restart;
	
	@FXML
	protected Button previewButton;
	
	@FXML
	protected Button uploadButton;
	
	@FXML
	protected Label fbUploadLabel;
	
	@FXML
	protected Label ytUploadLabel;
	
	@FXML
	protected Label dbUploadLabel;
	
	@FXML
	protected Label ftpUploadLabel;
	
	@FXML
	protected Label savedVideoLabel;
	
	@FXML
	protected Label ytUploadProgressLabel;
	
	@FXML
	protected Label fbUploadProgressLabel;
	
	@FXML
	protected Label dbUploadProgressLabel;
	
	@FXML
	protected Label ftpUploadProgressLabel;
	
	@FXML
	protected ImageView ytProgressIndicator;
	
	@FXML
	protected ImageView fbProgressIndicator;
	
	@FXML
	protected ImageView dbProgressIndicator;
	
	@FXML
	protected ImageView ftpProgressIndicator;
	
	@FXML
	protected ProgressIndicator ytProgressSpinner;
	
	@FXML
	protected ProgressIndicator fbProgressSpinner;
	
	@FXML
	protected ProgressIndicator dbProgressSpinner;
	
	@FXML
	protected ProgressIndicator ftpProgressSpinner;
	
	@FXML
	protected ProgressBar videoCreationProgressBar;

	private AppContext appContext;
	private YouTubeManager ytManager;
	private FacebookManager fbManager;
	private DropBoxManager dbManager;
	private FTPManager ftpManager;
	/**
	 * One service instance is kept across activations and re-run with restart() each time a video
	 * is needed.
	 */
	private VideoCreatorService videoCreator = new VideoCreatorService();
	

	/**
	 * Rebuilt on each activateNotify and read by the shared completion listener, so all four must
	 * exist before any upload can finish.
	 */
	private UploadUIManager ytUIManager = null;
	private UploadUIManager fbUIManager = null;
	private UploadUIManager dbUIManager = null;
	private UploadUIManager ftpUIManager = null;
	
	@Override
	public void activateNotify(AppContext appContext) {
		//Initially disable preview and upload
		previewButton.setDisable(true);
		uploadButton.setDisable(true);
		
		//Retrieve the App Context
		this.appContext = appContext;
		
		// Set before the service is restarted below, so the video is built from this activation's
		// context.
		videoCreator.setAppContext(appContext);
		
		//Discover if we're uploading
		uploadToYouTube = appContext.youTubeProperty().get();
		uploadToFacebook = appContext.facebookProperty().get();
		uploadToDropbox = appContext.dropboxProperty().get();
		uploadToFTP = appContext.ftpProperty().get();
		
		//Keep restart disabled while the video is being created
		if(uploadToYouTube || uploadToFacebook) {
			// Only YouTube and Facebook need a video, so only then does the video service run;
			// restart stays disabled while it does. The property cannot be set while bound, so the
			// video listener below unbinds it before setting it.
			restart.disableProperty().bind(videoCreator.runningProperty());
		}
		
		ytManager = appContext.getYouTubeManager();
		fbManager = appContext.getFacebookManager();
		dbManager = appContext.getDropboxManager();
		ftpManager = appContext.getFTPManager();
		
		//UI Updaters
		ytUIManager = new UploadUIManager(ytManager,ytProgressIndicator,ytUploadProgressLabel,ytProgressSpinner);
		fbUIManager = new UploadUIManager(fbManager,fbProgressIndicator,fbUploadProgressLabel, fbProgressSpinner);
		dbUIManager = new UploadUIManager(dbManager,dbProgressIndicator,dbUploadProgressLabel,dbProgressSpinner);
		ftpUIManager = new UploadUIManager(ftpManager,ftpProgressIndicator,ftpUploadProgressLabel,ftpProgressSpinner);
				
		//This listener will reenable restart when all uploads are complete
		ServiceStatusListener listener = new ServiceStatusListener() {
			@Override
			public void serviceCompleted() {
				// The check is only against START, so a manager left at WAIT or never updated
				// counts as done; restart is enabled once none of the four is in START. The change
				// is posted to the FX application thread with runLater.
				if(ytUIManager.state.isNotEqualTo(STATE.START)
						.and(fbUIManager.state.isNotEqualTo(STATE.START))
						.and(dbUIManager.state.isNotEqualTo(STATE.START))
						.and(ftpUIManager.state.isNotEqualTo(STATE.START))
						.getValue()) {
					Platform.runLater(new Runnable() {
						@Override
						public void run() {
							restart.disableProperty().set(false);
							
						}
					});
				}
			}
		};
		
		//Add the listener to all UI updaters
		ytUIManager.addListener(listener);
		fbUIManager.addListener(listener);
		dbUIManager.addListener(listener);
		ftpUIManager.addListener(listener);
		
		//Inform all uploaders that we've finished creating the file and are now waiting for the user to upload
		if(uploadToYouTube) {
			// Only the chosen targets move to WAIT; the managers of the other targets are not
			// updated here.
			ytUIManager.update(STATE.WAIT);
		}
		if(uploadToFacebook) {
			fbUIManager.update(STATE.WAIT);
		}
		if(uploadToDropbox) {
			dbUIManager.update(STATE.WAIT);
		}
		if(uploadToFTP) {
			ftpUIManager.update(STATE.WAIT);
		}
		
		//This listener will re-enable preview, upload and restart when complete
		ServiceStatusListener videoListener = new ServiceStatusListener() {
			@Override
			public void serviceCompleted() {
				// Posted to the FX application thread with runLater; it opens preview, upload and
				// restart once the video exists.
				Platform.runLater(new Runnable() {
					@Override
					public void run() {
						previewButton.setDisable(false);
						uploadButton.setDisable(false);
						restart.disableProperty().unbind();
						restart.disableProperty().set(false);
						jobStatusLabel.textProperty().set("All Files Created!");
					}
				});
			}
		};
		
		//Add to the video creation service
		videoCreator.setListener(videoListener);
		
		// Tracks later changes too: show-file stays disabled for as long as no output file is set.
		showFile.disableProperty().bind(appContext.outputFileProperty().isNull());
		
		// Any failure while tagging is only logged inside writeMetadata, so activation goes on.
		writeMetadata();
		// With no input audio file the exported flag is cleared.
		if(appContext.getSelectedAudioFile() == null) {
			LogContext.info("Input file is null");
			appContext.exportedProperty().set(false);
		}
		
		//If no upload is going on, only the preview button should be enabled
		if(!uploadToFacebook && !uploadToYouTube) {
			// Without YouTube or Facebook no video is made, so the buttons are set at once:
			// preview is always enabled, upload only when Dropbox or FTP is chosen.
			if(uploadToDropbox || uploadToFTP) {
				previewButton.setDisable(false);
				uploadButton.setDisable(false);
			} else {
				previewButton.setDisable(false);
				uploadButton.setDisable(true);
			}
		} else {
			// Registers the video service as the page service, binds the bar to its progress and
			// running state so the bar shows only while it runs, then starts or re-runs it.
			activateService(videoCreator, false);
			jobStatusLabel.setText("Creating Video...");
			videoCreationProgressBar.progressProperty().bind(videoCreator.progressProperty());
			videoCreationProgressBar.visibleProperty().bind(videoCreator.runningProperty());
			videoCreator.restart();
		}
	}
	
	/**
	 * Undoes the bindings made in activateNotify so a later activation can bind again, disables
	 * preview and upload and resets the status text.
	 */
	private void cleanUI() {
		previewButton.setDisable(true);
		uploadButton.setDisable(true);
		restart.disableProperty().unbind();
		showFile.disableProperty().unbind();
		ytUIManager.cleanBindings();
		fbUIManager.cleanBindings();
		dbUIManager.cleanBindings();
		ftpUIManager.cleanBindings();
		
		videoCreationProgressBar.progressProperty().unbind();
		videoCreationProgressBar.visibleProperty().unbind();
		jobStatusLabel.textProperty().set("Audio Files Created!");
	}

	/**
	 * Reads the output file with jaudiotagger, hands its tag to the context's audio metadata
	 * object through setTags, then commits the file to disk. Any exception is logged as a warning
	 * and swallowed.
	 */
	private void writeMetadata() {
		try {
			AudioFile f = AudioFileIO.read(appContext.getOutputFile());
			Tag tag = f.getTag();
			appContext.audioMetadataProperty().get().setTags(tag);
			f.commit();
		} catch(Exception e) {
			LogContext.warning(e, "Error writing metadata tags");
		}
	}

	@Override
	public void deactivateNotify(boolean nextPage) {
		// Passes null to activateService in place of a service before the cleanup below.
		activateService(null, false);
		
		//Some cleanup in the FTP and Dropbox services
		ftpManager.emptyFileList();
		dbManager.emptyFileList();
		cleanUI();
		appContext = null;
	}

	@Override
	public void initialize() {}
	
	@FXML
	protected void restart() {
		getWizardController().restart();
	}
	
	@FXML
	protected void doUpload() {
		// Restart and upload stay disabled during the upload; the shared listener re-enables
		// restart once no manager is in START.
		restart.disableProperty().set(true);
		uploadButton.disableProperty().set(true);
		File outputFile = appContext.getOutputFile();
		if(uploadToYouTube) {
			ytUIManager.update(STATE.START);
		}
		if(uploadToFacebook) {
			fbUIManager.update(STATE.START);
		}
		if(uploadToDropbox) {
			// The video file is queued before the audio file, and only when a video output file is
			// set.
			if(appContext.videoOutputFileProperty().isNotNull().get()) {
				dbManager.addUploadFile(appContext.getVideoOutputFile());
			}
			dbManager.addUploadFile(outputFile);
			dbUIManager.update(STATE.START);
		}
		if(uploadToFTP) {
			if(appContext.videoOutputFileProperty().isNotNull().get()) {
				ftpManager.addTargetFile(appContext.getVideoOutputFile());
			}
			// Same order as for Dropbox: the video first when present, then the audio output file.
			ftpManager.addTargetFile(outputFile);
			ftpUIManager.update(STATE.START);
		}
	}
	
	@FXML
	protected void showSavedFileLocation() throws IOException {
		// On Windows the folder's file URL is opened through HostServices, on macOS /usr/bin/open
		// is run on it, and on other systems nothing happens.
		File parent = appContext.getOutputFile().getParentFile();
		LogContext.fine("Opening location %s", parent);
		
		if(SystemUtils.IS_OS_WINDOWS) {
			String url = parent.toURI().toURL().toString();
			appContext.getHostServices().showDocument(url);
		} else if(SystemUtils.IS_OS_MAC) {
			ProcessBuilder pb = new ProcessBuilder().directory(parent).inheritIO().command("/usr/bin/open", parent.getAbsolutePath());
			LogContext.fine("MacOS X command: %s", pb.command().toString());
			pb.start();
		}
	}
	
	@FXML
	protected void showSavedVideoFileLocation() throws IOException {
		File file = null;
		// Without YouTube or Facebook no video exists, so the audio output file is opened instead;
		// unlike showSavedFileLocation this opens the file itself, not its folder.
		if(!uploadToYouTube && !uploadToFacebook) {
			file = appContext.getOutputFile();
		} else {
			file = appContext.getVideoOutputFile();
		}
		if(SystemUtils.IS_OS_WINDOWS) {
			String url = file.toURI().toURL().toString();
			appContext.getHostServices().showDocument(url);
		} else if(SystemUtils.IS_OS_MAC) {
			ProcessBuilder pb = new ProcessBuilder().inheritIO().command("/usr/bin/open", file.getAbsolutePath());
			LogContext.fine("MacOS X command: %s", pb.command().toString());
			pb.start();
		}
	}
}
