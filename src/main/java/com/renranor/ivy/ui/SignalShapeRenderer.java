/*
 * Draws a signal's shape as one closed path per row of the timeline. A change of signal shape
 * requests an asynchronous relayout. updateComponents then asks the transform for the row runs
 * over the total duration and samples the shape at one value per 10-pixel bin. All rows are scaled
 * by the same maximum, and each row takes the next block of bins, rising from a baseline at the
 * bottom of its segment area.
 */
package com.renranor.ivy.ui;

import com.renranor.commons.logging.LogContext;
import com.renranor.ivy.audio.AudioSegmentClassifier;
import com.renranor.ivy.audio.AudioSegmentClassifier.SignalShape;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Insets;
import javafx.scene.shape.CubicCurveTo;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;
import javafx.scene.shape.PathBuilder;
import javafx.scene.shape.PathElement;
import javafx.util.Duration;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Draws the shape of a signal as one curve per row.
 * 
 */
public class SignalShapeRenderer extends AbstractSegmentPaneLayer {

	private final ObjectProperty<SignalShape> signalShape = new SimpleObjectProperty<SignalShape>(this, "signalShape");

	/**
	 * Without a total duration there is no timeline and nothing is drawn.
	 */
	protected ObjectProperty<Duration> totalDuration = new SimpleObjectProperty<Duration>(this, "totalDuration");

	private static final int SIGNAL_BIN_WIDTH_PX = 10; // XXX: de-hardcode!

	public SignalShapeRenderer() {
		super();

		signalShapeProperty().addListener(
				new ChangeListener<AudioSegmentClassifier.SignalShape>() {
					@Override
					public void changed(ObservableValue<? extends SignalShape> observable, AudioSegmentClassifier.SignalShape oldValue,
							AudioSegmentClassifier.SignalShape newValue) {
						requestAsyncLayoutUpdate();
					}
				});
	}

	@Override
	protected void updateComponents() {
		// Children are cleared first, so every early return leaves the layer empty.
		getChildren().clear();

		final SignalShape signalShape = this.signalShape.getValue();
		if (signalShape == null) {
			return;
		}

		TimeLayoutTransform trans = transformProperty().get();
		if (trans == null) {
			LogContext.warning("Unexpected null transform");
			return;
		}

		Duration totalDuration = getTotalDuration();
		List<Pair<Double, Double>> runs = totalDuration != null ? trans.computeRuns(Duration.ZERO, totalDuration)
				: null;
		if (runs == null) {
			return; // No timeline
		}

		final Insets inset = getInsets();
		final List<Path> rowsShapes = new ArrayList<Path>(runs.size());

		final int secondsPerRow = trans.getSecondsPerRow();
		final double paneWidth = trans.getRowWidth();

		final double segmentHeight = trans.getSegmentHeight();
		final double rowHeight = trans.getTotalRowHeight();
		// Bin length in seconds is seconds per row divided by row width, times 10 pixels; for
		// example, 10 s on a 500 px row gives 0.2 s per bin.
		final double[] shape = signalShape.getShape(secondsPerRow / paneWidth * SIGNAL_BIN_WIDTH_PX);
		// For example, a 500 px row holds 50 bins.
		final int bins = (int) Math.round(paneWidth / SIGNAL_BIN_WIDTH_PX);

		// NaN bins are skipped both here and when drawing.
		double maxVal = Double.NEGATIVE_INFINITY;
		for (int i = 0; i < shape.length; i++) {
			if (!Double.isNaN(shape[i])) {
				maxVal = Math.max(maxVal, shape[i]);
			}
		}

		// Scales so the largest value reaches the full segment height. A silent signal, whose
		// largest value is zero, stays on the baseline.
		double yScale = maxVal > 0 ? segmentHeight / maxVal : 0; // Compute this here since we know the max
		int row = 0;

		for (Pair<Double, Double> run : runs) {
			final double startX = run.getLeft() + inset.getLeft();
			final double endX = run.getRight() + inset.getLeft();
			// The baseline is the bottom of this row's segment area, and values rise upward from
			// it.
			final double baseY = inset.getTop() + row * rowHeight + segmentHeight;
			final Path rowShape = PathBuilder.create().styleClass("signal").build();
			rowShape.getElements().add(new MoveTo(startX, baseY));

			double lastX = startX, lastY = baseY;
			int binIdx = 0;

			// Row r reads bins from r times bins up to the next row's first bin, stopping at the
			// end of the shape; with 50 bins, the second row reads 50 to 99.
			for (int idx = row * bins, binEnd = Math.min(idx + bins, shape.length); idx < binEnd; idx++) {
				double value = shape[idx];
				if (!Double.isNaN(value)) {
					// Advances one bin width per drawn value, so skipped NaN bins leave no gap,
					// and is clamped to the run's end.
					double currX = Math.min(startX + binIdx * SIGNAL_BIN_WIDTH_PX, endX); // XXX: De-hardcode the +10!
					double currY = baseY - value * yScale;
					double dx = currX - lastX;
					double dy = currY - lastY;
					// Both control points sit halfway across, offset 30% of the rise from each
					// end, which gives an S-shaped step between values.
					CubicCurveTo curve = new CubicCurveTo(
							lastX + (1 / 2.0) * dx, lastY + 0.3f * dy,
							lastX + (1 / 2.0) * dx, currY - 0.3f * dy,
							currX, currY
							);
					rowShape.getElements().add(curve);
					lastX = currX;
					lastY = currY;
					binIdx++;
				}
			}

			// Drops to the baseline at the run's end and returns to the start, closing the
			// outline.
			rowShape.getElements().addAll(new LineTo(endX, baseY), new LineTo(startX, baseY));
			rowsShapes.add(rowShape);
			row++;
		}
		// Replaces the already cleared children with all row paths in one change.
		getChildren().setAll(rowsShapes);
	}

	@Override
	protected void unbindAllImpl() {
		signalShapeProperty().unbind();
	}

	/**
	 * @return the {@link SignalShape}
	 */
	public ObjectProperty<SignalShape> signalShapeProperty() {
		return signalShape;
	}

	/**
	 * @return the total duration property
	 */
	public ObjectProperty<Duration> totalDurationProperty() {
		return totalDuration;
	}

	/**
	 * @return the total duration
	 */
	public Duration getTotalDuration() {
		return totalDuration.get();
	}
}
