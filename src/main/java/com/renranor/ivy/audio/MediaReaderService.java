/*
 * A JavaFX Service that builds a MediaPlayer for a file off the FX thread. The file sits in an
 * observable property, and createTask reads it at each start. So a change to the property applies
 * only to the next run, not to a task already made.
 */
package com.renranor.ivy.audio;

import com.renranor.commons.logging.LogContext;

import java.io.File;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;

/**
 * A Service that loads the data into a MediaPlayer.
 */
public class MediaReaderService extends Service<MediaPlayer>{
    private ObjectProperty<File> inputFile = new SimpleObjectProperty<>();

    public final void setInputFile(File inputFile) {
        this.inputFile.set(inputFile);
    }

    public final File getInputFile(){
        return inputFile.get();
    }

    public final ObjectProperty<File> inputFileProperty(){
        return inputFile;
    }

    @Override
    protected Task<MediaPlayer> createTask() {
        // With no file set, no task is built.
        if(getInputFile() != null){
            return new MediaReader(getInputFile());
        }
        
        return null;
    }
    
    //internal task class.
    private static class MediaReader extends Task<MediaPlayer> {

        private final File inputFile;

        public MediaReader(File inputFile){
            this.inputFile = inputFile;
        }

        @Override
        protected MediaPlayer call() throws Exception {
            MediaPlayer player;
            updateMessage("Reading " + inputFile);
            // Media takes a URL string, so the file is turned into a URI and then an external form
            // such as "file:/...".
            Media mediaSource = new Media(inputFile.toURI().toURL().toExternalForm());
            LogContext.finer("Creating player");
            player =  new MediaPlayer( mediaSource );
            return player;
        }
    }
}
