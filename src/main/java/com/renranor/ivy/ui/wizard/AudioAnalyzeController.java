/*
 * Drives a wizard step that analyses the selected audio file and lets the user preview and adjust
 * segment endpoints. An analysis service writes its segments and signal shape into the shared
 * AppContext, and the timeline, segment pane, playback marker, endpoint editor and signal-shape
 * views are bound to that context. Clicks on segments and moves of either endpoint start short
 * preview playbacks through a nested media-player controller. initialize builds the listeners
 * once, activateNotify attaches them and the bindings to a given AppContext, and deactivateNotify
 * detaches them again. The endpoint listeners are removed while the analysis result is published
 * and then added back.
 */
package com.renranor.ivy.ui.wizard;

import com.renranor.commons.logging.LogContext;
import com.renranor.ivy.audio.AudioAnalysisService;
import com.renranor.ivy.audio.AudioSegment;
import com.renranor.ivy.audio.ProcessedAudio;
import com.renranor.ivy.model.AppContext;
import com.renranor.ivy.ui.AbstractController;
import com.renranor.ivy.ui.AudioSegmentPane;
import com.renranor.ivy.ui.ControllerResourceLoader;
import com.renranor.ivy.ui.EndpointEditingOverlay;
import com.renranor.ivy.ui.ImageLoadController;
import com.renranor.ivy.ui.MediaPlayerController;
import com.renranor.ivy.ui.PlaybackMarkerOverlay;
import com.renranor.ivy.ui.SignalShapeRenderer;
import com.renranor.ivy.ui.TimeEvent;
import com.renranor.ivy.ui.TimelineRenderer;

import java.io.File;
import java.io.IOException;

import javafx.beans.binding.StringBinding;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.Pane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;
import javafx.util.Duration;

import org.apache.commons.lang3.time.DurationFormatUtils;

public class AudioAnalyzeController extends AbstractController {

    /**
     * One service instance serves the controller's whole life; each reanalysis reruns it on the
     * current file.
     */
    private AudioAnalysisService analyzer = new AudioAnalysisService();
    private AppContext appContext;

    @FXML protected AudioSegmentPane segments;
    @FXML protected PlaybackMarkerOverlay marker;
    @FXML protected EndpointEditingOverlay endpointEditor;
    @FXML protected TimelineRenderer timeline;
    @FXML protected SignalShapeRenderer signalShape;
    @FXML protected Label fileName;
    @FXML protected Pane previewMediaPlayer;
    @FXML protected Label startTime;
    @FXML protected Label endTime;
    @FXML protected Button addImage;
    
    /**
     * The listeners are kept in fields so that the very same instances can be removed in
     * deactivateNotify and processAudio.
     */
    private MediaPlayerController mediaController;
    private SegmentListUpdateListener segmentUpdateListener;
    private ChangeListener<Boolean> triggerListener;
    private PlaybackOnEndpointMoveListener startPlaybackListener;
    private PlaybackOnEndpointMoveListener endPlaybackListener;
    
    public static AudioAnalyzeController instantiate() throws IOException {
        return instantiate(AudioAnalyzeController.class);
    }
    
    /**
     * The listener on the analyzer's value fires once per new analysis result and publishes it
     * into the AppContext.
     */
    @Override public void initialize() {
        ReadOnlyObjectProperty<ProcessedAudio> analyzerValue = analyzer.valueProperty();
        segmentUpdateListener = new SegmentListUpdateListener();
        analyzerValue.addListener(segmentUpdateListener);
        
        // The embedded player pane has its own controller, and its stylesheet is added to the pane
        // here.
        mediaController = (MediaPlayerController) controllerFor(previewMediaPlayer);
        previewMediaPlayer.getStylesheets().add(ControllerResourceLoader.findCSSFor(mediaController.getClass()).toExternalForm());
        
        segments.onActionProperty().set(new EventHandler<TimeEvent>() {
            @Override public void handle(TimeEvent event) {
                // A missing event or time clears the sample region and pauses; otherwise playback
                // starts at the clicked time with an open-ended length.
                if (event == null || event.getTime() == null) {
                    mediaController.subregionProperty().set(null);
                    mediaController.pause();
                } else {
                    LogContext.fine("Click occurred at time %s", DurationFormatUtils.formatDuration((long)event.getTime().toMillis(), "mm:ss")); //$NON-NLS-1$ //$NON-NLS-2$
                    
                    Duration time = event.getTime();
                    playSample(time, Duration.INDEFINITE);
                }
            }
        });
        
        // The flag selects the preview direction: after a start endpoint, or ending at an end
        // endpoint.
        startPlaybackListener = new PlaybackOnEndpointMoveListener(true);
        endPlaybackListener = new PlaybackOnEndpointMoveListener(false);
        // The old and new values are ignored; any change of the resegment trigger reruns the
        // analysis.
        triggerListener = new ChangeListener<Boolean>() {
            @Override public void changed(ObservableValue<? extends Boolean> src,
                                          Boolean oldValue, Boolean newValue) {
                processAudio();
            }
        };
        
        endpointEditor.setOnAction(new EventHandler<javafx.event.ActionEvent>() {
            @Override public void handle(javafx.event.ActionEvent event) {
                // With no endpoint active, the preview starts at the current playback position
                // instead.
                Duration when = endpointEditor.getActiveEndpointTime();
                if (when == null) when = mediaController.currPlaybackTime().get();
                playSample(when, defaultPreviewDuration());
            }
        });
    }

    
    @Override public void activateNotify(AppContext appContext) {
        // The context is stored first because the listeners and bindings set up below read it
        // through this field.
        this.appContext = appContext;
        activateService(analyzer, true);
        this.mediaController.playerProperty().bind(this.appContext.mediaPlayerProperty());
        
        analyzer.setAppContext(this.appContext);
        this.appContext.resegmentTriggerProperty().addListener(triggerListener);
        this.appContext.startEndpointProperty().addListener(startPlaybackListener);
        this.appContext.endEndpointProperty().addListener(endPlaybackListener);
        
        // The anonymous binding watches the selected-file property and shows only the file name,
        // or empty text when no file is selected.
        this.fileName.textProperty().bind(new StringBinding() {
            { bind(AudioAnalyzeController.this.appContext.selectedAudioFileProperty()); }
            @Override protected String computeValue() {
                File f = AudioAnalyzeController.this.appContext.getSelectedAudioFile();
                return f!=null ? f.getName() : ""; //$NON-NLS-1$
            }
        });
        // The timeline, segments and signal shape all take the same total duration, so their
        // scales agree.
        this.timeline.totalDurationProperty().bind(this.appContext.totalDurationProperty());
        this.segments.totalDurationProperty().bind(this.appContext.totalDurationProperty());
        this.segments.segmentsProperty().bind(this.appContext.audioSegmentsProperty());
        
        class TimeBinding extends StringBinding {
            private final ObjectProperty<Duration> duration;
            TimeBinding(ObjectProperty<Duration> duration) {
                super();
                this.duration = duration;
                bind(duration);
            }
            @Override protected String computeValue() {
                // A null endpoint shows as empty text. Otherwise 65,432 ms formats as "01:05.432".
                // A nudge can leave an endpoint below zero until the clamp runs; it shows as zero,
                // since the formatter refuses negative times.
                if (duration.isNull().get()) return ""; //$NON-NLS-1$
                return DurationFormatUtils.formatDuration((long)Math.max(0, duration.get().toMillis()), "mm:ss.S"); //$NON-NLS-1$
            }
        }
        this.startTime.textProperty().bind(new TimeBinding(appContext.startEndpointProperty()));
        this.endTime.textProperty().bind(new TimeBinding(appContext.endEndpointProperty()));
        // Sharing the timeline's transform keeps segments, marker, endpoints and signal shape
        // aligned on screen.
        segments.transformProperty().bind(timeline.transformProperty());
        
        // Analysis runs here only when the context has no segments yet; otherwise the existing
        // segments are shown as they are.
        if (appContext.getAudioSegments() == null)
            processAudio();
        
        if (marker != null && this.appContext.mediaPlayerProperty().isNotNull().get()) {
            // The marker follows the time of the player present at activation; a player set later
            // is not picked up here.
            ReadOnlyObjectProperty<Duration> currentTimeProperty = this.appContext.mediaPlayerProperty().get().currentTimeProperty();
            marker.currTimeProperty().bind(currentTimeProperty);
            marker.transformProperty().bind(timeline.transformProperty());
        }
        if (endpointEditor != null) {
            endpointEditor.transformProperty().bind(timeline.transformProperty());
            // The bindings run both ways, so dragging an endpoint in the editor updates the
            // context, and a context change moves the editor.
            endpointEditor.startTimeProperty().bindBidirectional(appContext.startEndpointProperty());
            endpointEditor.endTimeProperty().bindBidirectional(appContext.endEndpointProperty());
            endpointEditor.getStylesheets().addAll(segments.getStylesheets());
        }
        if (signalShape != null) {
            signalShape.transformProperty().bind(timeline.transformProperty());
            signalShape.signalShapeProperty().bind(appContext.signalShapeProperty());
            signalShape.totalDurationProperty().bind(appContext.totalDurationProperty());
        }
        
        endpointEditor.requestFocus();
    }

    @Override public void deactivateNotify(boolean willRemove) {
        // Teardown mirrors activateNotify: listeners are removed while appContext is still set,
        // since removal goes through it.
        if (analyzer.isRunning()) analyzer.cancel();
        appContext.resegmentTriggerProperty().removeListener(triggerListener);
        appContext.startEndpointProperty().removeListener(startPlaybackListener);
        appContext.endEndpointProperty().removeListener(endPlaybackListener);
        analyzer.setAppContext(null);
        appContext = null;
        if (marker != null) marker.unbindAll();
        if (endpointEditor != null) endpointEditor.unbindAll();
        segments.unbindAll();
        timeline.unbindAll();
        this.fileName.textProperty().unbind();
        this.startTime.textProperty().unbind();
        this.endTime.textProperty().unbind();
        if (signalShape != null) signalShape.unbindAll();
        this.mediaController.playerProperty().unbind();
        activateService(null, false);
    }

    /**
     * Endpoint listeners are detached before the rerun so endpoint changes during analysis play no
     * previews; SegmentListUpdateListener re-attaches them once a new result arrives.
     */
    private void processAudio() {
    	appContext.startEndpointProperty().removeListener(startPlaybackListener);
        appContext.endEndpointProperty().removeListener(endPlaybackListener);
        analyzer.setInputFile(appContext.getSelectedAudioFile());
        
        analyzer.restart();
    }
    
    /**
     * The sample spans start to start+length; with start 10 s and length 2 s it covers 10 s to 12
     * s. The subregion is cleared before the new segment is set.
     */
    private void playSample(Duration start, Duration length) {
        AudioSegment segment = new AudioSegment(AudioSegment.AudioSegmentType.OTHER, start, start.add(length));
        mediaController.subregionProperty().set(null);
        mediaController.subregionProperty().set(segment);
    }
    
    /**
     * Plays a preview around a moved endpoint unless the context is ignoring time events. With a 2
     * s preview, a start moved to 30 s plays 30 s to 32 s, and an end moved to 30 s plays 28 s to
     * 30 s.
     */
    private final class PlaybackOnEndpointMoveListener implements ChangeListener<Duration> {
        private boolean forStartMarker;
        public PlaybackOnEndpointMoveListener(boolean forStartMarker) {
            this.forStartMarker = forStartMarker;
        }
        public void changed(ObservableValue<? extends Duration> timeSource, Duration oldTime, Duration newTime) {
            if (appContext.ignoreTimeEventsProperty().get()) return;
            Duration previewLength = defaultPreviewDuration();
            if (forStartMarker) playSample(newTime, previewLength);
            else playSample(newTime.subtract(previewLength), previewLength);
        }
    }
    
    private Duration defaultPreviewDuration() {
        // The preview length setting is in seconds and is read on every call, so a changed setting
        // applies to the next preview; 1.5 gives 1500 ms.
        return Duration.seconds(appContext.vadSettingsProperty().get().getPreviewLength().get());
    }
    
    /**
     * Publishes each analysis result into the context with the endpoint listeners detached, so
     * endpoint changes made in reaction to new segments play no preview. A null result clears both
     * segments and signal shape. Removing before adding also keeps each listener registered only
     * once.
     */
    private class SegmentListUpdateListener implements ChangeListener<ProcessedAudio> {
        @Override public void changed(ObservableValue<? extends ProcessedAudio> src,
                                      ProcessedAudio oldSegments, ProcessedAudio newSegments) {
            appContext.startEndpointProperty().removeListener(startPlaybackListener);
            appContext.endEndpointProperty().removeListener(endPlaybackListener);
            if (newSegments != null) {
                appContext.signalShapeProperty().set(newSegments.getSignalShape());
                appContext.audioSegmentsProperty().set(newSegments.getSegments());
            } else {
                appContext.audioSegmentsProperty().set(null);
                appContext.signalShapeProperty().set(null);
            }
            appContext.startEndpointProperty().addListener(startPlaybackListener);
            appContext.endEndpointProperty().addListener(endPlaybackListener);
            
            endpointEditor.requestFocus();
        }
    }
    
    @FXML private void addImage(ActionEvent event) {
    	// The window-modal stage is owned by this view's window, so it blocks input to that window
    	// while open.
    	Stage s = new Stage();
    	s.initModality(Modality.WINDOW_MODAL);
    	s.initOwner(getAssociatedView().getScene().getWindow());
        s.setTitle("Load Image");
        
        try {
            final ImageLoadController imageLoad = ImageLoadController.instantiate();
            // The image loader shares this controller's context and is deactivated when its window
            // is asked to close; a load failure is only logged.
            imageLoad.activateNotify(appContext);
            s.setScene(new Scene(imageLoad.getView()));
            s.setOnCloseRequest(new EventHandler<WindowEvent>() {
                public void handle(WindowEvent event) {
                    imageLoad.deactivateNotify(true);
                }
            });
            
            s.show();
        } catch (IOException e) {
            LogContext.severe(e, "Unexpected help window instantiation error"); //$NON-NLS-1$
        }
    }
}
