/*
 * Runs one Sphinx front end over an audio file on a background thread and collects its output. The
 * constructor loads the pipeline from a classpath config, finds its file source and
 * AudioSegmentClassifier, and takes the total duration from the context's media player. call then
 * applies the VAD settings, opens the file and records any converted copy in the context. It then
 * adds classifier output to a ProcessedAudio until addSegment refuses or the task is cancelled,
 * reporting progress in milliseconds.
 */
package com.renranor.ivy.audio;

import com.renranor.commons.logging.LogContext;
import com.renranor.ivy.model.AppContext;

import edu.cmu.sphinx.frontend.DataProcessor;
import edu.cmu.sphinx.frontend.FrontEnd;
import edu.cmu.sphinx.frontend.util.AudioFileDataSource;
import edu.cmu.sphinx.util.props.ConfigurationManager;

import java.io.File;
import java.net.URL;

import javafx.concurrent.Task;
import javafx.scene.media.MediaPlayer;

/*
 * Task for operating Sphinx off the UI thread
 */
public class AudioSegmentExtractor extends Task<ProcessedAudio>
{
	private static final String PIPELINE_CONFIG_FILE = "/sphinx-config.xml";
	
	private static final String PIPELINE_NAME = "processingPipeline";
	
	private ConfigurationManager cm;
	
	private AudioSegmentClassifier segClass;
	
	private AudioFileDataSource dataSrc;
	
	private AppContext appContext;
	
	private File input;
	
	private long totalDurationMS;
	
	public AudioSegmentExtractor(AppContext appContext, File input)
		throws NullPointerException
	{
		URL pipelineConfig =
			getClass().getResource(PIPELINE_CONFIG_FILE);
				
		cm = new ConfigurationManager(pipelineConfig);
			
		FrontEnd fe = (FrontEnd)cm.lookup(PIPELINE_NAME);
		
		if (fe == null)
		{ throw new IllegalStateException(); }		
		
		// If the pipeline holds several of either type, the last one found is used.
		for (DataProcessor dp : fe.getElements())
		{
			if (dp instanceof AudioFileDataSource)
			{ dataSrc = (AudioFileDataSource)dp; }
			
			if (dp instanceof AudioSegmentClassifier)
			{ segClass = (AudioSegmentClassifier)dp; }
		}
		
		if (dataSrc == null || segClass == null)
		{ throw new IllegalStateException(); }	
		
		this.appContext = appContext;
		
		this.input = input;
		
		// read the total duration from the media player when constructing the task
		MediaPlayer mediaPlayer = appContext.mediaPlayerProperty().get();

		if (mediaPlayer != null)
		{
			try
			{
				// Stays 0 when the context has no media player.
				totalDurationMS = 
					Math.round(mediaPlayer.totalDurationProperty().get().toMillis());
			}
			// no known duration means the file could not be read
			catch (NullPointerException e)
			{throw new NullPointerException("File could not be read.");}
		}
	}
	
	@Override
	public ProcessedAudio call() throws Exception
	{
		boolean converting = (dataSrc instanceof ConversionCapableAudioInput);
		
		this.updateMessage("Processing " + input.getName() + "...");
		
		// settings errors are logged and processing continues
		try
		{appContext.vadSettingsProperty().get().apply(cm);}
		catch(Exception e)
		{ LogContext.severe(e, "Settings update error");}

		if (converting)
		{ updateMessage("Converting " + input.getName() + " to WAV format..."); }
		
		// Opening the file notifies the source's file listeners, and the converted file is read
		// only after this call.
		dataSrc.setAudioFile(input, input.getName());
		
		// inject result into app context if this file was converted at all
		if (converting)
		{
			ConversionCapableAudioInput cpt =
				(ConversionCapableAudioInput)dataSrc;
			
			appContext.setConvertedAudioFile(cpt.getConvertedFile());
		}
		
		updateMessage("Analyzing signal...");
		
		ProcessedAudio data = new ProcessedAudio();
		
		while (!isCancelled())
		{
			if (!data.addSegment(segClass.getData()))
			{ break; }
			
			// Capped at the total so progress never passes it; 61000 ms read of a 60000 ms file
			// reports 60000 of 60000.
			updateProgress(Math.min(
				segClass.getCurrentTimeMS(),
				totalDurationMS), totalDurationMS);
		}			
		
		// The duration is the classifier's last packet time, not the media player's total.
		data.setDuration(segClass.getCurrentTimeMS());
		
		updateMessage("Completed");
		
		return data;
	}
}
