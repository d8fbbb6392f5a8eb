/*
 * Draws a vertical needle over the segment pane at the time held in currTime, redrawing whenever
 * that time changes. The transform held by the base class maps the time to a point. The needle is
 * hidden when the time or transform is missing, or when the time isn't above zero. The layer
 * ignores the mouse so it doesn't block the panes beneath it.
 */
package com.renranor.ivy.ui;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Point2D;
import javafx.scene.effect.BoxBlurBuilder;
import javafx.scene.effect.DropShadow;
import javafx.scene.effect.DropShadowBuilder;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;
import javafx.util.Duration;

public class PlaybackMarkerOverlay extends AbstractSegmentPaneLayer {

	private static final String STYLE_NEEDLE = "needle";
	private ObjectProperty<Duration> currTime;

	public ObjectProperty<Duration> currTimeProperty() {
		return currTime;
	}

	private Line needle;

	public PlaybackMarkerOverlay() {
		super();
		currTime = new SimpleObjectProperty<Duration>();
		// don't process any mouse events
		setMouseTransparent(true);

		getStyleClass().add(AudioSegmentPane.STYLE_SEGMENT_CONTAINER);
		needle = new Line();
		needle.getStyleClass().add(STYLE_NEEDLE);

		needle.setStartX(0);
		needle.setStartY(0);
		needle.setEndX(0);
		// Starts 30 pixels tall; updateComponents sets the end to the segment height.
		needle.setEndY(30);
		needle.setVisible(false);
		needle.setMouseTransparent(true);
		
		// A white shadow blurred only vertically, 32 pixels high and 0 wide.
		DropShadow dropShadow = DropShadowBuilder.create()
                .color(Color.WHITE)
                .input(BoxBlurBuilder.create()
                        .height(32.0)
                        .width(0.0)
                        .build())
                .build();
		needle.setEffect(dropShadow);

		getChildren().add(needle);

		currTime.addListener(
				new ChangeListener<Object>() {

					public void changed(ObservableValue<? extends Object> observableValue, Object oldValue, Object newValue) {
						updateComponents();
					}
				});
	}

	protected void updateComponents() {
		Duration currTime = this.currTime.get();
		TimeLayoutTransform trans = transform.get();
		// The negated comparison also hides the needle for a NaN time, as well as zero and
		// negative times.
		if (currTime == null || trans == null || !(currTime.toMillis() > 0)) {
			needle.setVisible(false);
			return;
		}
		// Layout moves the line to the point while its start stays at the local origin, so it runs
		// downward from there by the segment height.
		Point2D translate2d = trans.fromTime(currTime);
		needle.setLayoutX(translate2d.getX());
		needle.setLayoutY(translate2d.getY());
		needle.setEndY(trans.getSegmentHeight());
		needle.setVisible(true);
	}

	@Override
	protected void unbindAllImpl() {
		// Releases whatever currTime was bound to when the layer is unbound.
		currTimeProperty().unbind();
	}
}
