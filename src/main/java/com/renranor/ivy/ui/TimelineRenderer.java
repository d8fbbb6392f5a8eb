package com.renranor.ivy.ui;

import com.renranor.ivy.ui.chart.DurationFormatter;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.binding.IntegerBinding;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyIntegerProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.BoundingBox;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.chart.NumberAxis;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.util.Duration;

import org.apache.commons.lang3.tuple.Pair;

public class TimelineRenderer extends AbstractSegmentPaneLayer {

  /**
   * Tick steps in seconds, ascending. The first step strictly above the approximate span is
   * chosen.
   */
  private static final double[] TICK_STEPS = new double[]{
    0.5,      // half second
    1,        // 1 second
    5,        // 5 secs
    10,       // 10 secs
    15,       // 15 secs
    30,       // 1/2 min
    45,       // 45 secs
    60,       // 1 min
    120,      // 2 mins
    300,      // 5 mins
    600,      // 10 mins
    900,      // 15 mins
    1800,     // 30 mins
    2700,     // 45 mins
    3600,     // 60 mins
    5400,     // 1 hour 30 mins
    7200,     // 2 hours
  };


  // ------------------------------ FIELDS ------------------------------

  /**
   * The height of a single timeline row
   */
  protected IntegerProperty rowHeight = new SimpleIntegerProperty(this, "rowHeight", 40);

  protected IntegerProperty verticalGap = new SimpleIntegerProperty(this, "verticalGap", 40);

  /**
   * The total height of a timeline row. This accounts for the available vertical spacing between timelines
   */
  protected IntegerProperty totalRowHeight = new SimpleIntegerProperty(this, "totalRowHeight");

  /**
   * The total Duration that the timeline will span.
   */
  protected ObjectProperty<Duration> totalDuration = new SimpleObjectProperty<>(this, "totalDuration");

  /**
   * The total bounds of the renderable region (excludes padding).
   */
  protected ObjectProperty<Bounds> renderableBounds = new SimpleObjectProperty<>(this, "renderableBounds");

  /**
   * Determines the number of millis that each tick represents. Used inside the initialization constructor.
   */
  private IntegerProperty millisPerTick = new SimpleIntegerProperty(this, "millisPerTick", 1000);

  /** The number of minor ticks within a major tick */
  private IntegerProperty minorTickCount = new SimpleIntegerProperty(this, "minorTickCount", 2);


  // --------------------------- CONSTRUCTORS ---------------------------

  {
    // These must be bound before the transform is created, because it binds to both properties.
    totalRowHeight.bind(rowHeight.add(verticalGap));
    renderableBounds.bind(new ObjectBinding<Bounds>() {
      {
        super.bind(layoutBoundsProperty(), paddingProperty());
      }

      @Override
      protected Bounds computeValue() {
        Bounds bounds = getLayoutBounds();
        Insets insets = getInsets();
        // If the insets exceed the layout bounds, width or height comes out negative.
        return new BoundingBox(
          bounds.getMinX() + insets.getLeft(),
          bounds.getMinY() + insets.getTop(),
          bounds.getWidth() - insets.getLeft() - insets.getRight(),
          bounds.getHeight() - insets.getTop() - insets.getBottom());
      }
    });
    // The transform must be set before millisPerTick is evaluated, since its computation reads
    // transform.get().
    transformProperty().set(new TimeLayoutTransform(this));
    millisPerTick.bind(new IntegerBinding() {

      {
        bind(renderableBounds, transform, totalDuration);
      }

      @Override
      protected int computeValue() {
        // Compute how many ticks to approximate labels on the timeline.
        // We can figure out the size of each label by creating a dummy NumberAxis, so it computes it for us
        NumberAxis numberAxis = new NumberAxis();
        // Each label is budgeted about four font sizes of width, with at least 2 ticks. For
        // example, width 600 and font size 12 give 12 ticks.
        double maxTicks = Math.max(
          Math.floor(renderableBounds.get().getWidth() / (numberAxis.getTickLabelFont().getSize() * 4)), 2);
        // For example, 60 s per row over 12 ticks is 5 s, which rounds to the next step, 10 s, and
        // gives 10000 ms.
        double approxSpan = (transform.get().getSecondsPerRow() / maxTicks);

        // Set the x axis ticks to the approxSpan
        double spanSecondsRounded = approxSpan;
        // A span at or beyond the last step keeps its unrounded value.
        for (int idx = 0; idx < TICK_STEPS.length; ++idx) {
          if (spanSecondsRounded < TICK_STEPS[idx]) {
            spanSecondsRounded = TICK_STEPS[idx];
            break;
          }
        }
        return (int) (spanSecondsRounded * 1000);
      }

    });
    // Adding this listener evaluates the binding at once, so the transform must already be set.
    ChangeListener<Object> relayout = new ChangeListener<Object>() {
      @Override
      public void changed(ObservableValue<? extends Object> observable, Object oldValue, Object newValue) {
        requestAsyncLayoutUpdate();
      }
    };
    millisPerTick.addListener(relayout);
    // The rows' time windows follow the total duration, which often leaves the tick unchanged.
    totalDuration.addListener(relayout);
  }


  // --------------------- GETTER / SETTER METHODS ---------------------

  public ObjectProperty<Duration> totalDurationProperty() {
    return totalDuration;
  }

  public Duration getTotalDuration() {
    return totalDuration.get();
  }

  public void setTotalDuration(Duration totalDuration) {
    this.totalDuration.set(totalDuration);
  }

  IntegerProperty rowHeightProperty() {
    return rowHeight;
  }

  IntegerProperty verticalGapProperty() {
    return verticalGap;
  }

  ReadOnlyIntegerProperty totalRowHeightProperty() {
    return totalRowHeight;
  }

  @Override
  protected void updateComponents() {
    TimeLayoutTransform timelineTransform = transformProperty().get();
    if (timelineTransform == null) {
      return;
    }

    List<Pair<Duration, Duration>> rowDurs = timelineTransform.rowDurations();
    // Each row contributes two nodes, a background and an axis.
    List<Node> renderingNodes = new ArrayList<>(rowDurs.size() * 2);
    // Add the child components, i.e., the lines, etc.
    int crHeight = totalRowHeightProperty().get();
    int rHeight = rowHeightProperty().get();

    Bounds renderableBounds = getRenderableBounds();
    int rowIdx = 0;
    for (Pair<Duration,Duration> pair : rowDurs) {
      Duration rowStart = pair.getLeft();
      Duration rowEnd = pair.getRight();
      // Rows ending before zero stop the loop, and no later row is drawn.
      if (rowEnd.lessThan(Duration.ZERO)) {
        break;
      }

      NumberAxis xAxis = new NumberAxis();
      xAxis.setTickLabelFormatter(new DurationFormatter());
      xAxis.setSide(Side.BOTTOM);

      double xOffset = renderableBounds.getMinX();
      double yOffset = renderableBounds.getMinY() + crHeight * rowIdx;
      xAxis.setLayoutX(xOffset);
      // The axis sits below the row's content area and fills the vertical gap.
      xAxis.setLayoutY(yOffset + rHeight);
      xAxis.prefHeightProperty().bind(verticalGap);
      xAxis.setPrefWidth(renderableBounds.getWidth());

      applyAxisValues(xAxis, rowStart, rowEnd);

      // Also add a 'background' so the row is more visible
      Rectangle rowBackground =
        new Rectangle(xOffset, yOffset, renderableBounds.getWidth(), rowHeightProperty().get());
      rowBackground.setFill(Color.TRANSPARENT);
      rowBackground.getStyleClass().addAll("row-background");
      // The background is added before the axis so the axis is drawn over it.
      renderingNodes.add(rowBackground);

      renderingNodes.add(xAxis);

      ++rowIdx;
    }

    // Clear all the previous nodes and add the new ones
    getChildren().setAll(renderingNodes);
  }

  /**
   * Applies the start and end times for a timeline row, and the tick settings, to the given number axis.
   *
   * @param xAxis    - the axis to configure
   * @param rowStart - the start time for the timeline row
   * @param rowEnd   - the end time for the timeline row
   */
  private void applyAxisValues(NumberAxis xAxis, Duration rowStart, Duration rowEnd) {
    xAxis.setForceZeroInRange(false);
    // Fixed bounds keep each axis on its row's own time window. Otherwise rows not starting at
    // zero would be stretched to include zero.
    xAxis.setAutoRanging(false);
    xAxis.setLowerBound(rowStart.toMillis());
    xAxis.setUpperBound(rowEnd.toMillis());
    // Binding lets existing axes follow later tick changes without being rebuilt.
    xAxis.tickUnitProperty().bind(millisPerTick);
    xAxis.minorTickCountProperty().bind(minorTickCount);
  }

  /**
   * @return the total bounds available, excluding padding.
   */
  ReadOnlyObjectProperty<Bounds> renderableBoundsProperty() {
    return renderableBounds;
  }

  Bounds getRenderableBounds() {
    return renderableBounds.get();
  }


  @Override
  protected void unbindAllImpl() {
    totalDuration.unbind();

  }


  /**
   * @return the total height of a single row, including vertical space.
   */
  public double getTotalRowHeight() {
    return totalRowHeight.get();
  }

}
