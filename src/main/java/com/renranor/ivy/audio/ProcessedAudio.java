/*
 * Collects the results of processing one audio sample: a duration, the segments found and the
 * signal shape. addSegment sorts by runtime type, and the list is observable, so bound UI code
 * sees each segment as it is added.
 */
package com.renranor.ivy.audio;

import edu.cmu.sphinx.frontend.Data;

import java.util.Collections;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.util.Duration;

/**
 * A container for data resulting from processing an audio sample.
 */
public class ProcessedAudio {

    private Duration duration;
    private AudioSegmentClassifier.SignalShape signalShape;
    private ObservableList<AudioSegment> segments = FXCollections.observableArrayList();

    /**
     * Null returns false. Data of any other type is silently ignored but still returns true.
     */
    public boolean addSegment(Data segment) {
        if (segment == null) {
            return false;
        } else if (segment instanceof AudioSegment) {
            segments.add((AudioSegment) segment);
        } else if (segment instanceof AudioSegmentClassifier.SignalShape) {
            // Segments are sorted by their natural order only when a SignalShape arrives. Segments
            // added after it stay in arrival order.
            Collections.sort(segments);
            signalShape = (AudioSegmentClassifier.SignalShape) segment;
        }
        return true;
    }
    
    public void setDuration(long millis){
        duration = Duration.millis(millis);
    }
    
    public Duration getDuration(){
        return duration;
    }

    public ObservableList<AudioSegment> getSegments(){
        return segments;
    }

    public AudioSegmentClassifier.SignalShape getSignalShape() {
        return signalShape;
    }
}
