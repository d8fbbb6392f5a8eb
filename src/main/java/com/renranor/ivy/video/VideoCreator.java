package com.renranor.ivy.video;

import com.renranor.commons.logging.LogContext;
import com.renranor.ivy.ui.ServiceStatusListener;

import java.io.File;

import javafx.concurrent.Task;
import javafx.scene.image.Image;
import javafx.util.Duration;

/**
 * Create a video using the input image and audio files. This is done by
 * encoding the image into an MP4 video as a still frame, and then muxing that
 * part with the audio, to give the appearance of a fixed image for the length
 * of the audio.
 */
public class VideoCreator extends Task<File> {

  private final File audioInputFile;
  private final Image imageInput;
  private final File outputFile;
  private final File outputFileStep;
  private final Duration duration;
  private final ServiceStatusListener listener;
  private static final int FRAMERATE = 24;

  /**
   *
   * @param audioInput The input audio file
   * @param imageInput The input image
   * @param outputStep An empty (but writable) file to use as an intermediate
   *
   * @param outputFile
   * @param duration The duration of this video
   * @param listener Callback listener to be notified when the requested task is
   * completed.
   */
  public VideoCreator(File audioInput, Image imageInput,
          File outputStep, File outputFile,
          Duration duration, ServiceStatusListener listener) {

    this.audioInputFile = audioInput;
    this.imageInput = imageInput;
    this.outputFileStep = outputStep;
    this.outputFile = outputFile;
    this.duration = duration;
    this.listener = listener;
  }

  @Override
  protected File call() throws Exception {
    try {
      // create video from image
      VideoUtil.convertToVideo(imageInput, duration, FRAMERATE, outputFileStep);

      // combine audio and video
      VideoUtil.muxAudioAndVideo(outputFileStep, audioInputFile, outputFile);

      listener.serviceCompleted();
    }
    catch (Exception err) {
      LogContext.severe(err, "Unexpected error attempting to export video.");
      throw err;
    }
    return null;
  }
}
