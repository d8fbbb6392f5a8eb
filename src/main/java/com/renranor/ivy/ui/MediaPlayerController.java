/*
 * Wraps a JavaFX MediaPlayer held in playerProperty, with a time slider, volume slider, time label
 * and play button. When the player is replaced, the setup listener moves every listener and
 * binding from the old player to the new one. The time slider holds a fraction from 0 to 1. Player
 * time changes push that fraction into the slider, and slider moves update the label and seek the
 * player. Selecting a subregion seeks to its start and plays until the slider passes its end,
 * where playback pauses. initialize must run before a player is set, because the setup listener is
 * only registered there.
 */
package com.renranor.ivy.ui;

import com.renranor.commons.logging.LogContext;
import com.renranor.ivy.audio.AudioSegment;
import com.renranor.ivy.model.AppContext;

import java.io.IOException;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.input.MouseEvent;
import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;
import javafx.scene.media.MediaPlayer.Status;
import javafx.util.Duration;

import org.apache.commons.lang3.time.DurationFormatUtils;

public class MediaPlayerController extends AbstractController {

	/**
	 * Style classes for the play button's graphic: canPlay while the player is not playing,
	 * canStop while it plays.
	 */
	private static final String CAN_PLAY = "canPlay";

	private static final String CAN_STOP = "canStop";

	private static final String TIME_FORMAT = "mm:ss";
	private ObjectProperty<MediaPlayer> playerProperty;
	@FXML
	protected Slider timeSlider;
	@FXML
	protected Slider volumeSlider;
	@FXML
	protected Label timeLabel;
	@FXML
	protected Label volumeLabel;
	@FXML
	protected Button playButton;
	/**
	 * Each listener is a single instance, so the setup listener can remove exactly the one it
	 * added when the player changes.
	 */
	private StatusListener statusListener = new StatusListener();
	private CurrentTimeListener currTimeListener = new CurrentTimeListener();
	private ObjectProperty<AudioSegment> subregion;
	/**
	 * End marker of the selected segment. Once the slider passes it, playback pauses and the
	 * marker is cleared; null means playback never stops on its own.
	 */
	private Duration currEndpoint;
	private MediaPlayerListenersSetup setupListener = new MediaPlayerListenersSetup();
	private SeekUpdater seekListener = new SeekUpdater();
	private SubregionSelectionListener subregionListener = new SubregionSelectionListener();
	private TimeUpdateListener timeLabelUpdater = new TimeUpdateListener();
	private TimeJumpListener timeJumpUpdater = new TimeJumpListener();
	/**
	 * Bound to the current player's time while one is set, and exposed read-only to callers.
	 */
	private ObjectProperty<Duration> currPlaybackTime;

	public MediaPlayerController() {
		this.playerProperty = new SimpleObjectProperty<MediaPlayer>();
		this.subregion = new SimpleObjectProperty<AudioSegment>();
		this.currPlaybackTime = new SimpleObjectProperty<>();
	}

	public static MediaPlayerController instantiate() throws IOException {
		return instantiate(MediaPlayerController.class);
	}

	/**
	 * @return the playerProperty
	 */
	public ObjectProperty<MediaPlayer> playerProperty() {
		return playerProperty;
	}

	public ObjectProperty<AudioSegment> subregionProperty() {
		return subregion;
	}

	public ReadOnlyObjectProperty<Duration> currPlaybackTime() {
		return currPlaybackTime;
	}

	@Override
	public void initialize() {
		playerProperty.addListener(setupListener);
		timeSlider.valueChangingProperty().addListener(seekListener);
		timeSlider.setOnMousePressed(timeJumpUpdater);
		timeSlider.setOnMouseReleased(timeJumpUpdater);
		timeSlider.valueProperty().addListener(timeLabelUpdater);
		subregion.addListener(subregionListener);
	}

	@Override
	public void activateNotify(AppContext appContext) {
	}

	@FXML
	public void playToggle() {
		if (playerProperty.isNotNull().get()) {
			MediaPlayer player = playerProperty.get();
			if (player.getStatus() == Status.PLAYING) {
				player.pause();
			} else {
				player.play();
			}
		}
	}

	public void pause() {
		if (playerProperty.isNotNull().get()) {
			playerProperty.get().pause();
		}
	}

	/**
	 * Stores the end marker before seeking to the start, so the time listener compares against the
	 * new segment's end rather than the previous one.
	 */
	private void setEndpoints(Duration duration, Duration currEndpoint) {
		this.currEndpoint = currEndpoint;
		seekTo(duration);
	}

	/**
	 * Reads the status before pausing, so a player that was playing resumes after the seek and any
	 * other stays paused. Without a player or status nothing happens.
	 */
	private void seekTo(Duration duration) {
		MediaPlayer player = playerProperty.get();
		Status status = player != null ? player.getStatus() : null;
		if (status != null) {
			// A preview before an end marker near the start seeks before zero, which the player
			// takes as zero; the formatter refuses negative times.
			LogContext.finer("Seeking to %s (%s), status %s", duration,
					DurationFormatUtils.formatDuration((long) Math.max(0, duration.toMillis()), TIME_FORMAT, true), status);
			player.pause();
			player.seek(duration);

			if (status.equals(Status.PLAYING)) {
				player.play();
			} else {
				// pause is necessary since we started the seek with a pause()
				player.pause();
			}
		}
	}

	/**
	 * Current and total position in milliseconds, either read from the player or derived from a
	 * slider fraction; without a player it is 0 of 1.
	 */
	private class MediaTime {
		public final long current;
		public final long total;

		MediaTime() {
			this(-1);
		}

		// Specify a negative value to compute the absolute current time
		private MediaTime(double normalizedTime) {
			MediaPlayer player = playerProperty.get();
			Media media = player != null ? player.getMedia() : null;
			if (player == null) {
				current = 0;
				total = 1;
			} else if (normalizedTime < 0 || normalizedTime > 1) {
				current = (long) player.getCurrentTime().toMillis();
				total = (long) media.getDuration().toMillis();
			} else {
				// For example, a fraction of 0.25 with a total of 120000 ms gives a current of
				// 30000, shown as 00:30/02:00.
				current = (long) (player.getTotalDuration().toMillis() * normalizedTime);
				total = (long) media.getDuration().toMillis();
			}
		}

		public double normalizedTime() {
			return (double) current / (double) total;
		}

		/**
		 * With no end marker the time is never past it.
		 */
		public boolean isAfter(Duration duration) {
			if (duration == null) {
				return false;
			}
			return this.current > duration.toMillis();
		}

		public String toString() {
			String secondsCurr = DurationFormatUtils.formatDuration(current, TIME_FORMAT, true);
			String secondsEnd = DurationFormatUtils.formatDuration(total, TIME_FORMAT, true);

			return secondsCurr + "/" + secondsEnd;
		}
	}

	/**
	 * Uses the slider position rather than the player, so the label follows a drag before any seek
	 * happens.
	 */
	private void updateTimeLabels() {
		MediaTime time = new MediaTime(timeSlider.getValue());
		timeLabel.setText(time.toString());
	}

	/**
	 * A new segment sets its end as the marker, seeks to its start and plays; clearing the
	 * selection pauses. Ignored without a player.
	 */
	private class SubregionSelectionListener implements ChangeListener<AudioSegment> {
		@Override
		public void changed(ObservableValue<? extends AudioSegment> observable, AudioSegment oldValue,
				AudioSegment newValue) {
			if (playerProperty.isNull().get()) {
				return;
			} else if (newValue != null) {
				Duration start = newValue.getStart(), end = newValue.getEnd();
				LogContext.fine("Selected segment: %s to %s", start, end);
				setEndpoints(start, end);
				playerProperty.get().play();
			} else {
				playerProperty().get().pause();
			}
		}
	}

	/**
	 * Runs on every slider move, including moves driven by playback, so this is where the end
	 * marker stops playback. The marker is cleared first, so it pauses only once and the user can
	 * play on past it.
	 */
	private class TimeUpdateListener implements ChangeListener<Number> {
		@Override
		public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
			updateTimeLabels();
			if (new MediaTime(timeSlider.getValue()).isAfter(currEndpoint)) {
				currEndpoint = null;
				if (playerProperty.isNotNull().get()) {
					playerProperty.get().pause();
				}
			}
		}
	}

	/**
	 * A press records the status and pauses so playback does not fight the drag. A release seeks
	 * to the slider position, then resumes only if the player was playing, because seekTo sees the
	 * paused status and keeps it paused.
	 */
	private class TimeJumpListener implements EventHandler<MouseEvent> {
		private Status onPressStatus;

		@Override
		public void handle(MouseEvent event) {
			if (event.getEventType() == MouseEvent.MOUSE_PRESSED) {
				if (playerProperty.isNotNull().get()) {
					onPressStatus = playerProperty.get().getStatus();
					playerProperty.get().pause();
				}
			} else if (event.getEventType() == MouseEvent.MOUSE_RELEASED) {
				MediaTime updatedTime = new MediaTime(timeSlider.getValue());
				seekTo(Duration.millis(updatedTime.current));
				if (onPressStatus == Status.PLAYING && playerProperty.isNotNull().get()) {
					playerProperty.get().play();
				}
			}
		}
	}

	/**
	 * Fires both when a drag starts and when it ends, seeking to the slider's position each time.
	 */
	private class SeekUpdater implements ChangeListener<Boolean> {
		@Override
		public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
			// TODO: Optimize this to only seek when newValue == false
			MediaTime updatedTime = new MediaTime(timeSlider.getValue());
			seekTo(Duration.millis(updatedTime.current));
		}
	}

	private class CurrentTimeListener implements InvalidationListener {
		@Override
		public void invalidated(Observable observable) {
			// The slider update is posted to the JavaFX application thread, and skipped while the
			// user is dragging so the thumb isn't pulled away.
			Platform.runLater(new Runnable() {

				@Override
				public void run() {
					MediaTime updatedTime = new MediaTime();
					if (!timeSlider.isValueChanging()) {
						timeSlider.setValue(updatedTime.normalizedTime());
					}
				}
			});
		}
	}

	/**
	 * The debug listener is kept in a field so that the same instance can be removed when this
	 * player is later replaced.
	 */
	private class MediaPlayerListenersSetup implements ChangeListener<MediaPlayer> {

		private ChangeListener<Status> statusDebugListener;

		@Override
		public void changed(ObservableValue<? extends MediaPlayer> observable, MediaPlayer oldPlayer,
				MediaPlayer newPlayer) {
			if (oldPlayer != null) {
				oldPlayer.statusProperty().removeListener(statusListener);
				oldPlayer.currentTimeProperty().removeListener(currTimeListener);
				volumeSlider.valueProperty().unbindBidirectional(oldPlayer.volumeProperty());
				volumeLabel.textProperty().unbind();
				oldPlayer.statusProperty().removeListener(statusDebugListener);
				currPlaybackTime.unbind();
			}

			if (newPlayer != null) {
				newPlayer.statusProperty().addListener(
						statusDebugListener = new ChangeListener<Status>() {
							@Override
							public void changed(ObservableValue<? extends Status> observable, Status oldValue, Status newValue) {
								LogContext.fine("Mediaplayer[%s] status change: %s -> %s @ time=%s", System
										.identityHashCode(this), oldValue, newValue,
										new MediaTime(timeSlider.getValue()).toString());
								updateTimeLabels();
							}
						});
				newPlayer.statusProperty().addListener(statusListener);
				newPlayer.currentTimeProperty().addListener(currTimeListener);
				newPlayer.volumeProperty().bindBidirectional(volumeSlider.valueProperty());
				// Shows the volume as a percentage; for example, 0.5 becomes " 50%".
				volumeLabel.textProperty().bind(volumeSlider.valueProperty().multiply(100).asString("%3.0f%%"));
				// Each new player starts at zero, and seekTo keeps it paused unless it is already
				// playing.
				seekTo(Duration.ZERO);
				currPlaybackTime.bind(newPlayer.currentTimeProperty());
				// A player that is already READY reports no status change, so the times are shown now.
				updateTimeLabels();
			}
		}
	}

	private class StatusListener implements InvalidationListener {

		@Override
		public void invalidated(Observable observable) {
			// Runs on the JavaFX thread. The controls are disabled while there is no player or its
			// status is UNKNOWN.
			Platform.runLater(new Runnable() {

				@Override
				public void run() {
					MediaPlayer player = playerProperty.get();
					Status status = player != null ? player.getStatus() : null;
					updatePlayButtonStyle(status != Status.PLAYING);
					boolean disableControls = ((status == null) || (status == Status.UNKNOWN));
					timeSlider.setDisable(disableControls);
					volumeSlider.setDisable(disableControls);
					playButton.setDisable(disableControls);
					updateTimeLabels();
				}
			});
		}

		/**
		 * Removes both classes before adding one, so the graphic carries only the class for the
		 * current state. The button must have a graphic.
		 */
		private void updatePlayButtonStyle(boolean canPlayButton) {
			ObservableList<String> playButtonClasses = playButton
					.getGraphic()
					.getStyleClass();
			playButtonClasses.remove(CAN_PLAY);
			playButtonClasses.remove(CAN_STOP);
			playButtonClasses.add(canPlayButton ? CAN_PLAY : CAN_STOP);
		}
	}
}
