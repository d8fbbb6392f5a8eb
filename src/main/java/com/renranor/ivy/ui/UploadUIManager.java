/*
 * Shows the upload status of one service with an icon, a label and a spinner, and runs that
 * service's upload through an UploadSchedulerService. update(STATE) moves it on: WAIT binds the
 * spinner and installs success and failure handlers, and START restarts the service unless it has
 * already finished. Those handlers set DONE or ERROR, set the icon and the service's message, and
 * notify the single registered listener. cleanBindings releases every binding made on the
 * controls.
 */
package com.renranor.ivy.ui;

import com.renranor.ivy.networking.AbstractSocialManager;
import com.renranor.ivy.networking.UploadSchedulerService;
import com.renranor.ivy.ui.wizard.CompletionController;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

public class UploadUIManager{
	public final AbstractSocialManager manager;
	public final ImageView progressIndicator;
	public final Label progressLabel;
	public final ProgressIndicator spinner;
	/**
	 * Null until WAIT or RESET. The START check only tests for DONE, so a null state still lets an
	 * upload start.
	 */
	public final ObjectProperty<STATE> state = new SimpleObjectProperty<>();
	final ObjectProperty<Image> statusImage = new SimpleObjectProperty<>();
	final ObjectProperty<String> statusMessage = new SimpleObjectProperty<>();
	private final UploadSchedulerService uploader;
	/**
	 * The images are looked up from the classpath root through that class's loader.
	 */
	private static final ClassLoader classLoader = CompletionController.class.getClassLoader();
	private static final Image waiting = new Image(classLoader.getResource("images/DotCircle_64x.png").toExternalForm());
	private static final Image done = new Image(classLoader.getResource("images/check-mark-8-xl.png").toExternalForm());
	private static final Image error = new Image(classLoader.getResource("images/x-mark-5-xl.png").toExternalForm());
	private static final Image unselected = new Image(classLoader.getResource("images/x-mark-5-64.png").toExternalForm());
	private ObjectProperty<Boolean> uploadSuccess = new SimpleObjectProperty<>();
	/**
	 * The success and failure handlers call this listener, so addListener has to be called before
	 * an upload ends.
	 */
	private ServiceStatusListener listener = null;

	public UploadUIManager(AbstractSocialManager manager,ImageView progressIndicator, Label progressLabel, ProgressIndicator spinner){
		this.manager = manager;
		this.progressIndicator = progressIndicator;
		this.progressLabel = progressLabel;
		this.spinner = spinner;
		// One service per manager, reused on every restart.
		uploader = new UploadSchedulerService(manager);
		progressIndicator.imageProperty().bind(statusImage);
		progressLabel.textProperty().bind(statusMessage);
		statusImage.set(unselected);
		statusMessage.set("Not Selected for Upload");

	}

	/**
	 * Unbinds everything the constructor and WAIT bound, so the controls can be bound again by
	 * another manager.
	 */
	public void cleanBindings(){
		progressIndicator.imageProperty().unbind();
		progressLabel.textProperty().unbind();
		spinner.visibleProperty().unbind();
		spinner.progressProperty().unbind();
		progressIndicator.visibleProperty().unbind();
	}

	public void update(STATE state) {
		switch(state){
		default:
			break;
		case START:
			// A finished upload is never repeated. After ERROR, START runs again, and restart
			// cancels any run still going before starting a new one.
			if (this.state.get() != STATE.DONE){
				statusMessage.set("Uploading...");
				this.state.set(STATE.START);
				uploader.restart();
			}
			break;
		case WAIT:
			this.state.set(STATE.WAIT);
			statusImage.set(UploadUIManager.waiting);
			statusMessage.set("Waiting for You to Upload...");
			// While the service runs, the spinner shows its progress and the status icon is
			// hidden; when it stops, the icon returns.
			spinner.visibleProperty().bind(uploader.runningProperty());
			spinner.progressProperty().bind(uploader.progressProperty());
			progressIndicator.visibleProperty().bind(uploader.runningProperty().not());
			// Setting the handlers replaces any from an earlier WAIT, so calling WAIT twice does
			// not stack them.
			uploader.setOnSucceeded(new EventHandler<WorkerStateEvent>() {

				@Override
				public void handle(WorkerStateEvent event) {
					UploadUIManager.this.state.set(STATE.DONE);
					statusImage.set(UploadUIManager.done);
					statusMessage.set(uploader.getMessage());
					listener.serviceCompleted();
					
				}
			});
			
			uploader.setOnFailed(new EventHandler<WorkerStateEvent>() {

				@Override
				public void handle(WorkerStateEvent event) {
					UploadUIManager.this.state.set(STATE.ERROR);
					statusImage.set(UploadUIManager.error);
					statusMessage.set(uploader.getMessage());
					listener.serviceCompleted();
				}
			});
			break;
		case RESET:
			// RESET only sets the state back to WAIT; the icon, message and bindings are left as
			// they are.
			this.state.set(STATE.WAIT);
			break;
		}
		
	}

	public enum STATE{
		RESET,WAIT,START,DONE,ERROR;
	}

	public void addListener(ServiceStatusListener statusListener) {
		// Only one listener is kept; a later call replaces it.
		listener = statusListener;
		
	}





}
