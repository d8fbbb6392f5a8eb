package com.renranor.ivy.audio;

import com.renranor.commons.logging.LogContext;
import com.renranor.ivy.model.AppContext;

import java.io.File;

import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.util.Duration;

/**
 * A Service that saves a file segment according to the currently assigned endpoints.
 */
public class SegmentExportService extends Service<File>{
    
    private AppContext appContext;
    
    public void setAppContext(AppContext appContext){
        this.appContext = appContext;
    }

    @Override
    protected Task<File> createTask() {
        // Prefers the converted WAV and falls back to the originally selected file.
        File file;
        if(appContext.getConvertedAudioFile() != null) {
            file = appContext.getConvertedAudioFile();
            LogContext.fine("Found converted file %S", file.getPath());
        } else {
            file = appContext.selectedAudioFileProperty().get();
            LogContext.fine("Converted file not found; using input file: %S", file.getPath());
        }
        
        // Endpoints and fade are read once here, so changes after creation do not reach this task.
        File output = appContext.outputFileProperty().get();
        Duration start = appContext.startEndpointProperty().get();
        Duration end = appContext.endEndpointProperty().get();
        //note: only the fade length is needed here.
        Duration fade = Duration.seconds(appContext.vadSettingsProperty().
            get().getFadeLength().get());
        //the export is not finished until this task succeeds
        appContext.setAudioExportFinished(false);
        return new SegmentExporter(file, output, start, end, fade);
    }

    @Override
    protected void succeeded() {
        //mark the export as finished
        appContext.setAudioExportFinished(true);
    }

}
