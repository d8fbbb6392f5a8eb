package com.renranor.ivy.ui;

import com.renranor.commons.logging.LogContext;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.binding.IntegerBinding;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.util.Duration;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

/**
 * A transform for the timeline. The transform works much like a simple transform used for JavaFX, and while it
 * implements a transform, it does not actually use JavaFX machinery for transforms.
 */
public class TimeLayoutTransform {


  /**
   * Rows are rounded up to a whole multiple of this many seconds.
   */
  private static final int snapToSecs = 10;

  private TimelineRenderer timeline;

  /**
   * The number of seconds each row spans
   */
  private IntegerProperty secondsPerRow = new SimpleIntegerProperty(this, "secondsPerRow", 60);

  private IntegerProperty numRows = new SimpleIntegerProperty(this, "numRows", 1);

  public TimeLayoutTransform(TimelineRenderer timeline) {
    this.timeline = timeline;
    // Row count is the number of whole rows that fit the renderable height. For example, a height
    // of 250 with a total row height of 80 gives 3 rows.
    numRows.bind(new IntegerBinding() {
      {
        super.bind(TimeLayoutTransform.this.timeline.renderableBoundsProperty(),
          TimeLayoutTransform.this.timeline.totalRowHeightProperty());
      }

      @Override
      protected int computeValue() {
        return (int) (TimeLayoutTransform.this.timeline.getRenderableBounds().getHeight()
          / TimeLayoutTransform.this.timeline.getTotalRowHeight());
      }
    });
    secondsPerRow.bind(new IntegerBinding() {
      {
        super.bind(numRows, TimeLayoutTransform.this.timeline.totalDurationProperty());
      }

      @Override
      protected int computeValue() {
        Duration duration = TimeLayoutTransform.this.timeline.getTotalDuration();
        // Without a total duration or a whole row, secondsPerRow is 0. The row and length helpers
        // below check for that.
        if (duration == null || numRows.get() <= 0) {
          return 0;
        }

        // Round the seconds per row up to the next multiple of snapToSecs
        int secsPerRow = (int) Math.ceil(duration.toSeconds() / numRows.get());
        int roundDown = (int) Math.floor(secsPerRow / snapToSecs);
        if (secsPerRow % snapToSecs == 0) {
          return roundDown * snapToSecs;
        }

        return (roundDown + 1) * snapToSecs;
      }
    });
  }

  public int getNumRows() {
    return numRows.get();
  }

  public int getSecondsPerRow() {
    return secondsPerRow.get();
  }

  public double getTotalRowHeight() {
    return timeline.getTotalRowHeight();
  }

  public double getRowWidth() {
    return rBounds().getWidth();
  }

  public double getSegmentHeight() {
    return timeline.rowHeightProperty().get();
  }

  private Bounds rBounds() {
    return timeline.renderableBoundsProperty().get();
  }

  /**
   * Only y decides the row; x is ignored.
   */
  private int row(double x, double y) {
    return (int) Math.floor(y / getTotalRowHeight());
  }

  private int row(Duration duration) {
    return secondsPerRow.get() > 0 ? (int) Math.floor(duration.toSeconds() / secondsPerRow.get()) : 0;
  }

  /**
   * Transforms a {@link javafx.util.Duration} into a 2D point, taking into account
   * the row on which the duration appears and the amount of X pixels between
   * the duration and the left side of the timeline.
   * This is similar to {@link #toTime(double, double)}, but reversed.
   *
   * @param duration - the duration to compute
   * @return the 2D point containing the X and Y coordinates of the duration
   */
  public Point2D fromTime(Duration duration) {

    // Negative times map to the origin, not to the renderable region's corner.
    if (duration.toMillis() < 0) {
      return new Point2D(0, 0);
    }

    int row = row(duration);
    // Times past the last row are clamped onto it, so the x offset can then exceed the row width.
    if (row >= getNumRows()) {
      LogContext.fine(
        "A row outside the range was computed: time = %s, mapped row = %s, available rows = %s",
        duration, row, getNumRows());
      row = getNumRows() - 1;
    }
    double yTop = row * timeline.totalRowHeightProperty().get();
    int secPerRow = secondsPerRow.get();
    double sectionSecs = duration.toSeconds() - secPerRow * row;
    Bounds bounds = rBounds();
    // For example, 75 s at 60 s per row and width 600 gives row 1 with an offset of 150 px.
    double len = secPerRow > 0 ? bounds.getWidth() * sectionSecs / secPerRow : 0;
    double xOff = Math.round(len);
    return new Point2D(xOff + bounds.getMinX(), yTop + bounds.getMinY());
  }

  public Duration toTime(double xPos, double yPos) {
    Bounds bounds = rBounds();
    // Points left of or above the region clamp to its edge. Points right of it are not clamped.
    double x = Math.max(xPos - bounds.getMinX(), 0.0);
    double y = Math.max(yPos - bounds.getMinY(), 0.0);

    int row = row(x, y);
    double durationOffset = x / bounds.getWidth() * secondsPerRow.get();
    return Duration.seconds(row * secondsPerRow.get() + durationOffset);
  }

  /** Computes the number of rows that two durations span. This is end row - start row */
  public int rowSpan(Duration start, Duration end) {
    int startRow = row(start);
    int endRow = row(end);
    return endRow - startRow;
  }

  /** Computes the length of the duration provided */
  public double length(Duration length) {
    if (secondsPerRow.get() <= 0) {
      return 0;
    }

    // This scales against the timeline's full width, not the renderable width that fromTime uses.
    double v = length.toSeconds() / secondsPerRow.get() * timeline.getWidth();
    return Math.round(v);
  }

  public Duration duration(double numPixels) {
    return Duration.seconds(secondsPerRow.get() * numPixels / timeline.getWidth());
  }

  public List<Pair<Double, Double>> computeRuns(Duration start, Duration end) {
    Duration lengthD = end.subtract(start);
    double length = length(lengthD);
    if (length <= 0) {
      // Empty or reversed intervals yield null rather than an empty list.
      return null;
    }

    List<Pair<Double, Double>> result = new ArrayList<>(5);
    double curLen = 0;
    double startX = fromTime(start).getX();

    // Compute the runs
    double totalWidth = timeline.getWidth();
    // The first run starts at the start time's x and ends at the width or the remaining length.
    // Each later run wraps to x = 0.
    do {
      double diff = length - curLen;
      diff = Math.min(diff, totalWidth - startX);
      Pair<Double, Double> runPair = ImmutablePair.of(startX, startX + diff);
      curLen += diff;
      startX = 0;

      result.add(runPair);
    } while (curLen < length);

    return result;
  }

  public List<Pair<Duration, Duration>> rowDurations() {
    int numRows = getNumRows();
    List<Pair<Duration, Duration>> durations = new ArrayList<>(numRows);

    // Rows are back to back from zero, each secondsPerRow long. When that is 0, every row is
    // empty.
    double curSecond = 0;
    for (int idx = 0; idx < numRows; ++idx) {
      Duration start = Duration.seconds(curSecond);
      curSecond += secondsPerRow.get();
      durations.add(ImmutablePair.of(start, Duration.seconds(curSecond)));
    }

    return durations;
  }

  @Override
  public String toString() {
    return ToStringBuilder.reflectionToString(this);
  }

}
