package com.renranor.ivy.video;

import com.renranor.commons.logging.LogContext;
import com.renranor.ivy.model.AppContext;
import com.renranor.ivy.ui.ServiceStatusListener;

import java.io.File;
import java.io.IOException;

import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.scene.image.Image;
import javafx.util.Duration;

import org.apache.commons.io.FilenameUtils;

/**
 * Create a video using the input image and audio files. This is done by
 * encoding the image into an MP4 video as a still frame, and then muxing that
 * part with the audio, to give the appearance of a fixed image for the length
 * of the audio.
 */
public class VideoCreatorService extends Service<File> {

  private AppContext appContext;
  private ServiceStatusListener listener;
  
  public void setAppContext(AppContext appContext) {
    this.appContext = appContext;
  }

  public void setListener(ServiceStatusListener listener) {
    this.listener = listener;
  }
  
  @Override
  protected Task<File> createTask() {

    Image imageInput = appContext.selectedImageProperty().get();
    File audioFile;

    if (appContext.getConvertedAudioFile() != null) {
      // use converted file path
      audioFile = appContext.outputFileProperty().get();
      LogContext.fine("Found converted file %S", audioFile.getPath());
    } 
    else {
      audioFile = appContext.selectedAudioFileProperty().get();
      LogContext.fine("Converted file not found; using input file: %S", audioFile.getPath());
    } 
    String fname = FilenameUtils.removeExtension(appContext.outputFileProperty().get().getPath());
    File videoFile = new File(fname.concat(".mp4"));
    File stepVideoFile = null;
    try {
      stepVideoFile = File.createTempFile("d5-", ".mp4");
      // The intermediate video is removed when the JVM exits.
      stepVideoFile.deleteOnExit();
    } catch (IOException ex) {
      ex.printStackTrace();
    }
    appContext.setVideoOutputFile(videoFile);
    Duration startPoint = appContext.startEndpointProperty().get();
    Duration length = appContext.endEndpointProperty().get().subtract(startPoint);

    LogContext.fine("requesting file %s be created, length: %s",
            videoFile, length);

    return new VideoCreator(audioFile, imageInput,
            stepVideoFile, videoFile, length,
            listener);
  }

}
