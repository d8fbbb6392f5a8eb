/*
 * Runs the audio export page. On activation it makes sure an output file exists, binding the path
 * field both ways to the context's output file and showing the selected region's length. On
 * leaving, it removes those bindings and creates the output's parent folders. Only when moving
 * forward does it bind the exported flag to the export service's result and start the service.
 */
package com.renranor.ivy.ui.wizard;

import com.renranor.ivy.audio.SegmentExportService;
import com.renranor.ivy.model.AppContext;
import com.renranor.ivy.ui.AbstractController;
import com.renranor.ivy.ui.FileFilters;
import com.renranor.ivy.util.FileStringConverter;

import java.io.File;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.StringBinding;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.FileChooserBuilder;

import org.apache.commons.lang3.time.DurationFormatUtils;

public class ExportAudioController extends AbstractController {
	
	@FXML
	protected TextField filePath;
	
	@FXML
	protected Label segDesc;
	
	private AppContext appContext;
	private SegmentExportService exporter = new SegmentExportService();

	@Override
	public void initialize() {}

	@Override
	public void activateNotify(AppContext appContext) {
		this.appContext = appContext;
		
		exporter.setAppContext(this.appContext);
		
		// Registered as the page service here, but only started in deactivateNotify when the user
		// moves forward.
		activateService(exporter, false);
		
		if(this.appContext.getOutputFile() == null) {
			this.appContext.setOutputFile(this.appContext.generateDefaultOutputFile());
		}
		FileStringConverter converter = new FileStringConverter();
		// The converter maps text to File and back, so typing a path changes the output file and
		// browse updates the text.
		Bindings.bindBidirectional(filePath.textProperty(), this.appContext.outputFileProperty(), converter);
		
		segDesc.textProperty().bind(new StringBinding() {
			{
				// The instance initializer binds to both endpoints, so the text is recomputed when
				// either one moves.
				bind(ExportAudioController.this.appContext.startEndpointProperty(), ExportAudioController.this.appContext.endEndpointProperty());
			}
			@Override
			protected String computeValue() {
				// Length is end minus start in milliseconds, each cut to long; for example, 5000
				// ms to 95000 ms gives 90000 ms, shown as "Selected region is 1 minute 30 seconds
				// long".
				return String.format("Selected region is %s long",
					DurationFormatUtils.formatDurationWords((long) ExportAudioController.this.appContext.endEndpointProperty().get().toMillis() - (long)ExportAudioController.this.appContext.startEndpointProperty().get().toMillis(), true, false));
			}
		});
	}

	@Override
	public void deactivateNotify(boolean nextPage) {
		Bindings.unbindBidirectional(filePath.textProperty(), appContext.outputFileProperty());
		segDesc.textProperty().unbind();
		// An emptied path has no file and a bare file name no parent, so there is nothing to create.
		if(appContext.getOutputFile() != null && appContext.getOutputFile().getParentFile() != null)
			appContext.getOutputFile().getParentFile().mkdirs();
		if (nextPage) {
			// exported turns true once the service's value is non-null, that is, once the export
			// has produced a result.
			appContext.exportedProperty().bind(exporter.valueProperty().isNotNull());
			exporter.restart();
		}
		appContext = null;
	}
	
	@FXML
	protected void browse() {
		// The absolute form gives even a bare file name a parent; that folder is created first so
		// the chooser can open in it. A cancelled dialog returns null and keeps the current file.
		appContext.getOutputFile().getAbsoluteFile().getParentFile().mkdirs();
		File file = FileChooserBuilder.create()
				.title(getResources().getString("saveText"))
				.extensionFilters(FileFilters.AUDIO, FileFilters.ALL)
				.initialDirectory(appContext.getOutputFile().getAbsoluteFile().getParentFile())
				.build()
				.showSaveDialog(getAssociatedView().getScene().getWindow());
		
		if(file != null)
			appContext.setOutputFile(file);
	}
}
