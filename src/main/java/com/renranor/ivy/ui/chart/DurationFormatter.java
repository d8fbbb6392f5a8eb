package com.renranor.ivy.ui.chart;

import javafx.util.Duration;
import javafx.util.StringConverter;

import org.apache.commons.lang3.time.DurationFormatUtils;

/**
 * A JavaFX String converter which produces String representations of time durations.
 */
public class DurationFormatter extends StringConverter<Number> {

    /**
     * Passed unchanged to DurationFormatUtils on every call; it is not checked here.
     */
    private final String format;
    
    /**
     * Create a new instance which formats durations in format such as ##:##
     */
    public DurationFormatter() {
        // Minutes carry past 59 because there is no hour token, so 3,725,000 ms formats as
        // "62:05".
        this("mm:ss");
    }
    
    /**
     * Create a new instance which produces the specified format.
     * The format string is passed to DurationFormatUtils.formatDuration() from Apache's Commons Lang3's time package.
     * 
     * @param format The desired time format.
     */
    public DurationFormatter(String format) {
        super();
        this.format = format;
    }
    
    @Override
    public String toString(Number duration) {
        // longValue() drops any fraction of a millisecond, and zero padding turns 65,000 ms into
        // "01:05" with this default pattern.
        return DurationFormatUtils.formatDuration(duration.longValue(), format, true);
    }

    @Override
    public Number fromString(String string) {
        // Duration.valueOf needs a number followed by a unit ("ms", "s", "m" or "h"), so "1.5s"
        // gives 1500.0. Text without a unit is rejected with an exception.
        return Duration.valueOf(string).toMillis();
    }
}
