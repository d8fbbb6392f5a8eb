/*
 * Shows the VAD settings object held by the application context in an inline form inside a scroll
 * pane. Activation points the form at that object and registers a listener on it. Deactivation
 * removes the listener and detaches the form, so the two calls must be paired. Reset swaps in a
 * fresh default object between the two calls. Save writes two values to properties and closes the
 * window, and apply flips a trigger property.
 */
package com.renranor.ivy.ui;

import com.renranor.ivy.model.AppContext;
import com.renranor.ivy.model.UserConfigParameters;
import com.renranor.ivy.util.PropertiesUtil;
import com.dooapp.fxform.FXForm;
import com.dooapp.fxform.view.FXFormSkinFactory;

import java.io.IOException;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.property.BooleanProperty;
import javafx.fxml.FXML;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;

public class SettingsController extends AbstractController {
	/**
	 * Built here rather than in FXML; initialize places it in the centre of the parent pane.
	 */
	protected FXForm<UserConfigParameters> settingsForm = new FXForm<UserConfigParameters>();
	private InvalidationListener invalidationListener;
	private AppContext appContext;

	public static SettingsController instantiate() throws IOException {
		return instantiate(SettingsController.class);
	}

	@Override
	public void activateNotify(AppContext appContext) {
		this.appContext = appContext;
		
		// The settings come from the global VAD Object
		settingsForm.setSource(appContext.vadSettingsProperty().get());
		// TODO: Add a listener, and key off this listener to
		// determine whether we have made changes that require
		// running the VAD again.
		invalidationListener = new InvalidationListener(){	
			@Override
			public void invalidated(Observable observable) {
				// Do nothing for now.
			}
		};
		// Registered on the same object the form shows, which deactivateNotify later reads back
		// from the form to remove it.
		appContext.vadSettingsProperty().get().addListener(invalidationListener);
	}
	
	@Override
	public void deactivateNotify(boolean clearing) {
		// Reads the object back from the form, so activateNotify must have run first.
		settingsForm.getSource().removeListener(invalidationListener);
		settingsForm.setSource(null);
		this.appContext = null;
	}


	@Override
	public void initialize() {
		final ScrollPane form = new ScrollPane();
		form.setContent(settingsForm);
		form.setHbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
		form.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
		form.setPrefHeight(400);
		form.setPrefWidth(680);
		((BorderPane) parentPane).setCenter(form);
				
		settingsForm.setSkin(FXFormSkinFactory.INLINE_FACTORY.createSkin(settingsForm));
		// Labels come from the controller's resources, keyed by annotations on the parameter
		// class.
		final AnnotationResourceBundle resBundle = new AnnotationResourceBundle(getResources(),
				UserConfigParameters.class);
		settingsForm.setResourceBundle(resBundle);
	}

	public void close() {
		parentPane.getScene().getWindow().hide();
	}

	public Pane getView() {
		return parentPane;
	}
	
	@FXML
	void reset() {
		// Kept in a local variable because deactivateNotify clears the field before it is needed
		// again.
		AppContext appContext = this.appContext;
		deactivateNotify(true);
		UserConfigParameters newParams = new UserConfigParameters();
		appContext.vadSettingsProperty().set(newParams);
		activateNotify(appContext);
	}
	
	@FXML
	void save() {
		// Only the fade length and the file-name format are persisted; every other setting stays
		// in memory.
		UserConfigParameters params = appContext
				.vadSettingsProperty()
				.get();
		PropertiesUtil.store(PropertiesUtil.FADE_KEY, Double.toString(params.getFadeLength().get()));
		PropertiesUtil.store(PropertiesUtil.FORMAT_KEY, params.getFileNameFormat().get());
		parentPane.getScene().getWindow().hide();
	}
	
	@FXML
	void apply() {
		// Just toggle resegment trigger.
		BooleanProperty resegmentTrigger = appContext.resegmentTriggerProperty();
		// Listeners see a change on each call, whatever the current value is.
		resegmentTrigger.set(!resegmentTrigger.get());
	}
}
