package com.renranor.ivy.ui;

import javafx.event.ActionEvent;
import javafx.util.Duration;

/**
 * Simple {@link ActionEvent} extension with a {@link #time} property.
 */
@SuppressWarnings("serial")
public class TimeEvent extends ActionEvent {

    /**
     * Playback head time
     */
    private final Duration time;

    /**
     * @param source the source of the event
     * @param time the time
     */
    public TimeEvent(Object source, Duration time) {
        // Passes no event target. The time is stored as given, without a null check.
        super(source, null);
        this.time = time;
    }

    /**
     * @return the time
     */
    public Duration getTime() {
        return time;
    }

}
