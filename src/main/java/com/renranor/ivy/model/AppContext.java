/*
 * Holds the editor's shared state as JavaFX properties and reacts to changes in it. When the
 * selected audio file changes, the segment list and output file are cleared. When the segment list
 * changes, the start and end endpoints are moved to the first segment's start and the last
 * segment's end. Any change to an endpoint triggers a clamping pass that keeps the endpoints in
 * order and within the total duration, which is bound to the last segment's end. The class also
 * owns the upload managers, the focus-target registry and a generator for the default output file
 * name.
 */
package com.renranor.ivy.model;

import com.renranor.commons.logging.LogContext;
import com.renranor.ivy.audio.AudioSegment;
import com.renranor.ivy.audio.AudioSegmentClassifier;
import com.renranor.ivy.audio.AudioUtil;
import com.renranor.ivy.networking.DropBoxManager;
import com.renranor.ivy.networking.FTPManager;
import com.renranor.ivy.networking.FacebookManager;
import com.renranor.ivy.networking.YouTubeManager;
import com.renranor.ivy.ui.AbstractController;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import javafx.application.HostServices;
import javafx.application.Platform;
import javafx.beans.Observable;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ListProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.image.Image;
import javafx.scene.media.MediaPlayer;
import javafx.util.Duration;

import org.apache.commons.lang3.StringUtils;

public class AppContext {

	/**
	 * The Facebook, YouTube and Dropbox managers are built with this context, so they are created
	 * during field initialisation, before the constructor body has added any listeners.
	 */
	private final FacebookManager facebookManager = new FacebookManager(this);
	private final YouTubeManager youtubeManager = new YouTubeManager(this);
	private final DropBoxManager dropboxManager = new DropBoxManager(this);
	private final FTPManager ftpManager = new FTPManager();

	private final ObjectProperty<Image> image = new SimpleObjectProperty<Image>(this, "image");

	/**
	 * The image listener fills this map. It stores the image property itself under key 0, not a
	 * snapshot of the image.
	 */
	private final HashMap<Integer, ObjectProperty<Image>> imageList = new HashMap<>();

	private final ObjectProperty<File> audioFile = new SimpleObjectProperty<File>(this, "audioFile");

	private final ObjectProperty<File> outputFile = new SimpleObjectProperty<File>(this, "outputFile");

	private final ObjectProperty<File> videoOutputFile = new SimpleObjectProperty<File>(this,
			"videoOutputFile");

	private final ObjectProperty<MediaPlayer> mediaPlayer = new SimpleObjectProperty<MediaPlayer>(
			this, "mediaPlayer");

	private final ListProperty<AudioSegment> segments = new SimpleListProperty<AudioSegment>(this,
			"segments", FXCollections.<AudioSegment> observableArrayList());

	private final HashMap<String, AbstractController> focusIDs = new HashMap<>();

	private final ObjectProperty<AudioMetadata> audioMetadata = new SimpleObjectProperty<AudioMetadata>(
			this, "audioMetadata", new AudioMetadata());

	private final ObjectProperty<UserConfigParameters> vadSettings = new SimpleObjectProperty<UserConfigParameters>(
			this, "vadSettings", new UserConfigParameters());

	/**
	 * This is a plain field, not a property, so nothing can observe changes to it.
	 */
	private Boolean audioExportFinished = false;

	private final BooleanProperty useFacebook = new SimpleBooleanProperty(this, "useFacebook", false);

	private final BooleanProperty useYouTube = new SimpleBooleanProperty(this, "useYouTube", false);

	private final BooleanProperty useDropbox = new SimpleBooleanProperty(this, "useDropbox", false);

	private final BooleanProperty useFTP = new SimpleBooleanProperty(this, "useFTP", false);

	private final BooleanProperty FTPConfigured = new SimpleBooleanProperty(this, "FTPConfigured",
			false);

	private final ObjectProperty<Duration> startEndpoint = new SimpleObjectProperty<Duration>(this,
			"startEndpoint");

	private final ObjectProperty<Duration> endEndpoint = new SimpleObjectProperty<Duration>(this,
			"endEndpoint");

	private final ObjectProperty<AudioSegmentClassifier.SignalShape> signalShape = new SimpleObjectProperty<AudioSegmentClassifier.SignalShape>(
			this, "signalShape");

	private final BooleanProperty ignoreTimeEvents = new SimpleBooleanProperty(this,
			"ignoreTimeEvents", false);

	/**
	 * Unlike the other properties, this one has no bean or name. Its value only matters to whoever
	 * listens to it.
	 */
	private final BooleanProperty resegmentTrigger = new SimpleBooleanProperty();

	private final BooleanProperty exported = new SimpleBooleanProperty(this, "exported", false);

	/**
	 * The INDEFINITE initial value only lasts until the constructor binds this property. After
	 * that it holds the last segment's end, or null when there are no segments.
	 */
	private final ObjectProperty<Duration> totalDuration = new SimpleObjectProperty<Duration>(this,
			"totalDuration", Duration.INDEFINITE);

	private final HostServices hostServices;

	private File convertedAudioFile;

	/**
	 * This caches the string built by getVersion on its first successful call.
	 */
	private String versionStr = null;

	/**
	 * Default constructor requires a {@link HostServices} instance.
	 * 
	 * @param hostServices
	 */
	public AppContext(final HostServices hostServices) {
		// The listener order below matters. Segment listeners call syncEndpoints, which relies on
		// the endpoint clamper and on the totalDuration binding set up later in this constructor.
		this.hostServices = hostServices;

		/*
		 * Force the output file to a wav or m4a file name whenever it is set.
		 */

		outputFile.addListener(new ChangeListener<File>() {
			@Override
			public void changed(ObservableValue<? extends File> observable,
					File oldValue, File newValue) {
				// A non-null name that is neither WAV nor M4A is replaced in the same directory by
				// the name from AudioUtil.getM4aFileName. The replacement set fires this listener
				// again with the new value.
				if (newValue != null
						&& !(AudioUtil.isWavFile(newValue) || AudioUtil
								.isM4aFile(newValue))) {
					outputFile.set(new File(newValue.getParent(), AudioUtil
							.getM4aFileName(newValue)));
				}
			}
		});

		audioFile.addListener(new ChangeListener<File>() {

			@Override
			public void changed(ObservableValue<? extends File> observable,
					File oldValue, File newValue) {
				// Choosing another audio file makes the old segments and output name invalid.
				// Setting the list to null makes size() return 0, so syncEndpoints returns early
				// and totalDuration becomes null.
				segments.set(null);
				outputFile.set(null);

				if (newValue == null) {
					// The player is only dropped when the audio is deselected. A newly chosen file
					// leaves the current player in place.
					mediaPlayer.set(null);
				}
			}
		});

		/*
		 * Store image list in a map whenever an image is set.
		 */
		image.addListener(new ChangeListener<Image>() {
			@Override
			public void changed(ObservableValue<? extends Image> observable,
					Image oldValue, Image newValue) {
				// The key is fixed at 0, so the map never holds more than one entry.
				imageList.put(0, image);
			}
		});

		/*
		 * Sync endpoints to latest segment date when segments change.
		 */

		segments.addListener(new ChangeListener<ObservableList<AudioSegment>>() {

			@Override
			public void changed(
					ObservableValue<? extends ObservableList<AudioSegment>> observable,
					ObservableList<AudioSegment> oldValue,
					ObservableList<AudioSegment> newValue) {
				// This fires when the whole list is replaced, for example by set(null) above.
				syncEndpoints();
			}
		});

		segments.addListener(new ListChangeListener<AudioSegment>() {

			@Override
			public void onChanged(Change<? extends AudioSegment> c) {
				// This fires on edits inside the current list, such as adding or removing
				// segments. The change listener above does not cover these edits.
				syncEndpoints();
			}

		});

		/*
		 * Bind total duration to latest end point on latest segment
		 */
		totalDuration.bind(new ObjectBinding<Duration>() {
			{
				// Binding to the list property invalidates this value on both list replacement and
				// list edits.
				bind(segments);
			}

			@Override
			protected Duration computeValue() {
				// Segments are read as ordered in time. The last element's end is taken as the
				// total length without scanning the others.
				if (segments.size() > 0) {
					return segments.get(segments.size() - 1).getEnd();
				} else {
					return null;
				}
			}
		});

		/*
		 * Clamp end points when they change.
		 */

		final ChangeListener<Duration> endpointListener = new ChangeListener<Duration>() {

			@Override
			public void changed(ObservableValue<? extends Duration> observable,
					Duration oldValue, Duration newValue) {

				// Ignore null values if new value is null.
				if (newValue == null
						|| !startEndpoint.isNotNull().get()
						|| !endEndpoint.isNotNull().get()
						|| ignoreTimeEvents.get()) {
					return;
				}
				// Clamping is deferred to the FX thread. Any endpoint the clamper changes fires
				// this listener again and queues another pass. That pass finds the values already
				// in range and sets nothing, so the chain stops.
				Platform.runLater(endpointClamper);
			}
		};

		// Each endpoint shares one listener, so a change to either endpoint clamps both.
		startEndpoint.addListener(endpointListener);
		endEndpoint.addListener(endpointListener);

	}

	public ObjectProperty<Duration> totalDurationProperty() {
		return totalDuration;
	}

	public BooleanProperty ignoreTimeEventsProperty() {
		return ignoreTimeEvents;
	}

	public ObjectProperty<Image> selectedImageProperty() {
		return image;
	}

	public BooleanProperty facebookProperty() {
		return useFacebook;
	}

	public BooleanProperty youTubeProperty() {
		return useYouTube;
	}

	public BooleanProperty dropboxProperty() {
		return useDropbox;
	}

	public BooleanProperty ftpProperty() {
		return useFTP;
	}

	public AbstractController getFocusIdByName(String name) {
		return focusIDs.get(name);
	}

	/**
	 * Registering an existing name replaces the earlier controller. Lookup of an unknown name
	 * returns null.
	 */
	public void registerFocusId(String name, AbstractController control) {
		focusIDs.put(name, control);
	}

	/**
	 * Gets a property containing a reference to the currently selected audio
	 * file.
	 * 
	 * @return An {@link ObjectProperty} wrapping the audio file.
	 */
	public ObjectProperty<File> selectedAudioFileProperty() {
		return audioFile;
	}

	public ListProperty<AudioSegment> audioSegmentsProperty() {
		return segments;
	}

	public ObjectProperty<AudioSegmentClassifier.SignalShape> signalShapeProperty() {
		return signalShape;
	}

	public ObjectProperty<MediaPlayer> mediaPlayerProperty() {
		return mediaPlayer;
	}

	public ObjectProperty<AudioMetadata> audioMetadataProperty() {
		return audioMetadata;
	}

	public ObjectProperty<UserConfigParameters> vadSettingsProperty() {
		return vadSettings;
	}

	public ObjectProperty<File> outputFileProperty() {
		return outputFile;
	}

	public ObjectProperty<File> videoOutputFileProperty() {
		return videoOutputFile;
	}

	public BooleanProperty exportedProperty() {
		return exported;
	}

	public BooleanProperty FTPConfiguredProperty() {
		return FTPConfigured;
	}

	/**
	 * This returns null after an audio file change has set the list to null.
	 */
	public ObservableList<AudioSegment> getAudioSegments() {

		return segments.get();
	}

	public BooleanProperty resegmentTriggerProperty() {
		return resegmentTrigger;
	}

	public Boolean isAudioExportFinished() {
		return audioExportFinished;
	}

	public File getSelectedAudioFile() {
		return audioFile.get();
	}

	public void setSelectedAudioFile(File file) {
		this.audioFile.set(file);
	}

	public File getOutputFile() {
		return outputFile.get();
	}

	public void setOutputFile(File file) {
		this.outputFile.set(file);
	}

	public void setVideoOutputFile(File file) {
		this.videoOutputFile.set(file);
	}

	public YouTubeManager getYouTubeManager() {
		return youtubeManager;
	}

	public FacebookManager getFacebookManager() {
		return facebookManager;
	}

	public DropBoxManager getDropboxManager() {
		return dropboxManager;
	}

	public FTPManager getFTPManager() {
		return ftpManager;
	}

	public File getVideoOutputFile() {
		return videoOutputFile.get();
	}

	public File getConvertedAudioFile() {
		return convertedAudioFile;
	}

	/**
	 * getTitle and getDescription read the title and notes properties of the current metadata
	 * object.
	 */
	public String getTitle() {
		return audioMetadata.get().title.get();
	}

	public String getDescription() {
		return audioMetadata.get().notes.get();
	}

	public void setAudioExportFinished(Boolean audioExportFinished) {
		this.audioExportFinished = audioExportFinished;
	}

	public void setConvertedAudioFile(File convertedAudioFile) {
		this.convertedAudioFile = convertedAudioFile;
	}

	public ObjectProperty<Duration> startEndpointProperty() {
		return startEndpoint;
	}

	public Duration getStartEndPoint() {
		return startEndpoint.get();
	}

	public ObjectProperty<Duration> endEndpointProperty() {
		return endEndpoint;
	}

	/**
	 * For input /rec/talk.wav with file-name format "%n_%d", the result is /rec/talk_ followed by
	 * today's date as six yyMMdd digits, with ".m4a" appended, in the input file's directory.
	 */
	public File generateDefaultOutputFile() {
		File inputFile = getSelectedAudioFile();

		if (inputFile == null) {
			LogContext
					.severe("Attempting to create an output file with no input file");
			return null;
		}

		// substringBeforeLast returns the whole name when it contains no dot.
		String filename = StringUtils.substringBeforeLast(inputFile.getName(),
				".");
		String outputName = vadSettingsProperty().get().getFileNameFormat()
				.get()
				+ ".m4a";
		// replaceAll treats "%d" as a regex, which matches the literal text here. Every occurrence
		// gets the date.
		outputName = outputName.replaceAll("%d",
				new SimpleDateFormat("yyMMdd").format(new Date()));
		outputName = outputName.replace("%n", filename);

		return new File(inputFile.getParentFile(), outputName);
	}

	public HostServices getHostServices() {
		return hostServices;
	}

	/**
	 * Returns the selected image as a single-element list.
	 * 
	 * @return
	 */
	public ArrayList<Image> getOrderedImages() {
		// The list always has exactly one element, which is null when no image is selected.
		ArrayList<Image> orderedImageList = new ArrayList<>();
		orderedImageList.add(0, selectedImageProperty().get());

		return orderedImageList;
	}

	/*
	 * Sync endpoints to start and end points of audio segments. This helps
	 * ensure that the endpoints are always default to the valid audio
	 * data/speech, so the user doesn't need to play around too much to figure
	 * out where that is.
	 */
	private void syncEndpoints() {
		int size = segments.size();
		if (size == 0) {
			return;
		}

		AudioSegment firstSeg = segments.get(0);
		AudioSegment lastSeg = segments.get(size - 1);

		/*
		 * Ignore time events to prevent clamping listener from firing multiple
		 * times.
		 */

		boolean oldIgnoreTime = ignoreTimeEvents.get();
		// Suppressing time events stops each of the two sets below from queuing its own deferred
		// clamp. A single synchronous clamp runs instead.
		ignoreTimeEvents.set(true);
		startEndpoint.set(firstSeg.getStart());
		endEndpoint.set(lastSeg.getEnd());
		// For segments spanning 2 s to 5 s and 8 s to 12 s, the endpoints become 2 s and 12 s. If
		// totalDuration is then 12 s, the clamper lowers the end to 11,999 ms.
		endpointClamper.run();
		// The previous flag is restored, not cleared, so a caller that had already suppressed
		// events stays suppressed.
		ignoreTimeEvents.set(oldIgnoreTime);
	}

	/**
	 * Ensures that the startpoint and endpoint are within the bounds of the
	 * current audio file (which isn't loaded onto the context, so this uses the
	 * segments list and arbitrary minimums).
	 */
	private final Runnable endpointClamper = new Runnable() {

		// Both endpoints must be non-null when this runs, which the endpoint listener checks. For
		// start 10,000 ms, end 10,000 ms and total 8,000 ms, the end first becomes 10,001 ms. The
		// start then becomes 7,998 ms and the end 7,999 ms.
		@Override
		public void run() {

			if (startEndpoint.get().lessThan(Duration.ZERO)) {
				startEndpoint.set(Duration.ZERO);
			}

			// Duration.ONE is one millisecond, so equal endpoints are separated by 1 ms.
			if (startEndpoint.get().greaterThanOrEqualTo(endEndpoint.get())) {
				endEndpoint.set(startEndpoint.get().add(Duration.ONE));
			}

			// Can't do much more of this without the duration...
			Duration maxDuration = totalDurationProperty().get();

			// With no segments there is no upper bound, so only the lower-bound checks apply.
			if (maxDuration == null) {
				return;
			}

			// The start is set 2 ms below the total, which leaves room for the end at 1 ms below
			// it.
			if (startEndpoint.get().greaterThanOrEqualTo(maxDuration)) {
				startEndpoint.set(maxDuration.subtract(Duration.ONE.multiply(2)));
			}

			if (endEndpoint.get().greaterThanOrEqualTo(maxDuration)) {
				endEndpoint.set(maxDuration.subtract(Duration.ONE));
			}
		}
	};

	public String getVersion() {
		if (versionStr != null) {
			return versionStr;
		} else {
			try {
				Package p = this.getClass().getPackage();
				// A null package leaves the cache empty. Each later call then retries and returns
				// an empty string.
				if (p != null) {
					versionStr = "Dio Editor v. "
							+ p.getImplementationVersion();
				}
			} catch (Exception e) {
				versionStr = "version exception";
			}
		}
		return versionStr == null ? "" : versionStr;
	}
}
